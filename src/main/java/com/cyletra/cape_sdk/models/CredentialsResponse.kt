/*
 * Reads the JSON key device_access_token into deviceAccessToken through snake_case naming.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class CredentialsResponse(val deviceAccessToken: String) : BaseApiModel()
