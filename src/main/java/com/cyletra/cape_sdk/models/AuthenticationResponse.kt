/*
 * Authentication reply that adds the customer name, serial and access token to the inherited
 * customer UID, token and uid.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Unlike its parent, this class takes customerUid as non-nullable. The new fields map from
 * customer_name, serial and access_token, and the deviceUid argument lands in uid.
 */
@JsonInclude(NON_NULL)
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
class AuthenticationResponse @JsonCreator(mode = PROPERTIES) constructor(
        customerUid: String,
        provisionToken: String?,
        deviceUid: String?,
        val customerName: String?,
        val serial: String?,
        val accessToken: String?
) : AuthenticationModel(customerUid, provisionToken, deviceUid)
