/*
 * Holds the newest app version code; snake-case naming reads it from the JSON key
 * latest_version_code.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
data class AppVersionResponse(

        val latestVersionCode: Int

)
