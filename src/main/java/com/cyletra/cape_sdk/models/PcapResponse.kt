/*
 * Jackson builds this through the annotated constructor from the encrypted, uid and url keys; url
 * may be null.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URL

class PcapResponse @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @JsonProperty("encrypted") val encrypted: Boolean,
    @JsonProperty("uid") val uid: String,
    @JsonProperty("url") val url: URL?
)
