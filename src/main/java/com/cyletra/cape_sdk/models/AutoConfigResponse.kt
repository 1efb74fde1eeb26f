/*
 * Auto-configuration reply that adds a uid to the SSID and hidden flag. All three are nullable, so
 * a reply missing any of them can still be bound.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL

@JsonInclude(NON_NULL)
open class AutoConfigResponse @JsonCreator(mode = PROPERTIES) constructor(
        val uid: String?,
        ssid: String?,
        hidden: Boolean?) :
        AutoConfigModel(
                ssid,
                hidden)
