/*
 * Request body that names a device and optionally a dash group and a hierarchy node. Properties
 * are written in snake_case, and null ids are omitted.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class DeviceConfigurationRequest (
    val deviceName: String,
    val dashGroupUid: String?,
    val hierarchyNodeUid: String?,
)
