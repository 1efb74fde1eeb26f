/*
 * One access point entry read from the floor map XML; FileDownloader collects its mac values.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonProperty

data class Ap(

    @set:JsonProperty("MAC")
    var mac: String,
    @set:JsonProperty("XYZ")

    var xyz: String

)
