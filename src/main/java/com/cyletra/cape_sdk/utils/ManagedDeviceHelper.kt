/*
 * Reports whether any active device admin's package is the profile owner, treating a null admin
 * list as false.
 */
package com.cyletra.cape_sdk.utils

import android.app.admin.DevicePolicyManager
import android.content.Context
import timber.log.Timber

object ManagedDeviceHelper {

    fun appInstalledOnWorkProfile(context: Context) =
        with(context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager) {
            val isManaged = activeAdmins?.any { isProfileOwnerApp(it.packageName) } ?: false
            Timber.e("isManaged: $isManaged")
            isManaged
        }

}
