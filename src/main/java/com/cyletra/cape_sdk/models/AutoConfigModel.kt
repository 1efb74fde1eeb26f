/*
 * Common SSID and hidden-network flag for auto-configuration requests and responses. With no
 * naming strategy, the keys are ssid and hidden, and null values are omitted.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL

@JsonInclude(NON_NULL)
open class AutoConfigModel @JsonCreator(mode = PROPERTIES) constructor(
        val ssid: String?,
        val hidden: Boolean?
)
