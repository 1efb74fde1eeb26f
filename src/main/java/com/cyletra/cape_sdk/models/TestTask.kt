/*
 * Carries a single status code string, read and written as snake_case "status_code" JSON with null
 * fields omitted.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class TestTask(
    val statusCode: String
)
