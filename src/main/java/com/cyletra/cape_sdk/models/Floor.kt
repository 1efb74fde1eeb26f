/*
 * Jackson fills each floor's id, device height (kept as text) and access points from capitalized
 * keys.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonProperty

@Suppress("PropertyName")
data class Floor (
    @set:JsonProperty("Id")
    var id: String,

    @set:JsonProperty("DeviceHeight")
    var deviceHeight: String,

    @set:JsonProperty("AP")
    var ap: List<Ap>,
)
