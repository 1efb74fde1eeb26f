/*
 * Wraps a list of PCAP names under "pcaps". As a data class, it compares by that list.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class Files(
    val pcaps: List<String>
)
