/*
 * Holds the list of floors, read from the lowercase "floor" key, under a FloorInfo root name.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonRootName

@Suppress("PropertyName")
@JsonRootName("FloorInfo")
data class FloorInfo (
    @set:JsonProperty("floor")
    var floor: List<Floor>
)
