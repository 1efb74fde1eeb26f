/*
 * Common API status fields. A model built without arguments reads as a failure, with success false
 * and code 500.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
open class BaseApiModel (
        val success: Boolean? = false,
        val code: Int? = 500,
        val error: String? = null
)
