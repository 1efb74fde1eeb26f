/*
 * Adds a uid to the customer UID and token that ProvisioningModel holds, as the base shape for
 * authentication requests and responses.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonCreator.Mode.PROPERTIES
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Null fields are left out when serializing, and Kotlin property names become snake_case keys, so
 * uid stays uid.
 */
@JsonInclude(NON_NULL)
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
open class AuthenticationModel @JsonCreator(mode = PROPERTIES) constructor(
        customerUid: String?,
        provisionToken: String?,
        val uid: String?
) : ProvisioningModel(customerUid, provisionToken)
