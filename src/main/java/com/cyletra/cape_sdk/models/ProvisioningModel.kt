/*
 * Carries a customer uid and a provisioning token as snake_case JSON and omits whichever is null;
 * Jackson creates it through the constructor, and the class is open for subclassing.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
@JsonInclude(JsonInclude.Include.NON_NULL)
open class ProvisioningModel @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    val customerUid: String?,
    val provisionToken: String?
)
