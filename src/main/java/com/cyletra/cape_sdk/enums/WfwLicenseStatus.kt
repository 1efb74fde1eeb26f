/*
 * Labels two license states as activated or not activated.
 */
package com.cyletra.cape_sdk.enums

enum class WfwLicenseStatus(val status: String) {
    ACTIVATED("activated"), NOT_ACTIVATED("not activated")
}
