/*
 * Authentication request carrying device details. The deviceUid argument is stored in the
 * inherited uid property, so it is written under the key uid.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * With snake-case naming, the added fields are written as mac_address, device_name, device_serial
 * and secure_id, and any that are null are omitted.
 */
@JsonInclude(NON_NULL)
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
class AuthenticationRequest @JsonCreator(mode = PROPERTIES) constructor(
        customerUid: String?,
        provisioningToken: String?,
        deviceUid: String?,
        val macAddress: String?,
        val deviceName: String?,
        val deviceSerial: String?,
        val secureId: String?) :
        AuthenticationModel(customerUid, provisioningToken, deviceUid)
