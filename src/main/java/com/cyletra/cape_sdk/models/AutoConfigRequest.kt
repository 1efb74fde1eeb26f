/*
 * Outgoing auto-configuration request whose SSID must be non-null at construction. When hidden is
 * null, it is left out of the serialized JSON.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL

@JsonInclude(NON_NULL)
open class AutoConfigRequest @JsonCreator(mode = PROPERTIES) constructor(
        ssid: String,
        hidden: Boolean?) :
        AutoConfigModel(
                ssid,
                hidden)
