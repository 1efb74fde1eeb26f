package com.cyletra.cape_sdk.models

/**
 * Exactly one of three singletons. A when over them needs no else branch.
 */
sealed class LicenseState {
    /**
     * Initial state - checking for license
     */
    object Loading : LicenseState()

    /**
     * License has been found
     */
    object LicenseFound : LicenseState()

    /**
     * License has not been found
     */
    object NoLicenseFound : LicenseState()
}
