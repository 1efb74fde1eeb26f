/*
 * Describes an uploaded capture file by its uid, with upload type defaulting to "pcap", in
 * snake_case names.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
class Pcap(
    val uploadType: String? = "pcap",
    val fileUid: String
)
