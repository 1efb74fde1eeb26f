/*
 * Labels two states as activated or not activated, matching WfwLicenseStatus strings.
 */
package com.cyletra.cape_sdk.enums

enum class WfwStatus(val status: String) {
    ACTIVATED("activated"), NOT_ACTIVATED("not activated")
}
