package com.example.zebrapoc

import android.annotation.SuppressLint

import com.cyletra.cape_sdk.utils.ManagedDeviceHelper
import com.cyletra.cape_sdk.utils.PermissionsHelper
import com.cyletra.cape_sdk.utils.extensions.isZebraDevice
import com.karumi.dexter.PermissionToken

/**
 * Listens on the permissions result
 * Missing permissions (outside a work profile) -> shows the enable permissions card
 * Otherwise -> requests Android 11 and up permissions on Zebra devices, or shows the status cards
 */
@SuppressLint("NewApi")
internal class MainActivityPermissionsListener(private val activity: MainActivity) : PermissionsHelper.PermissionsRequestListener {
    override fun onPermissionsResults(allPermissionsAccepted: Boolean) {
        activity.hasAllPermissions = allPermissionsAccepted
        // Inside a work profile, missing permissions do not block: the flow continues as if all
        // were granted.
        if (!activity.hasAllPermissions && !ManagedDeviceHelper.appInstalledOnWorkProfile(activity)) {
            activity.showEnablePermissionsCard()
        } else {
            // Zebra devices on Android 11+ need a further permission request before the status
            // cards. Other devices show the status cards directly.
            if (activity.isAndroid11OrAbove() && activity.isZebraDevice()) {
                activity.requestAndroid11orAbovePermissions()
            } else {
                activity.showStatusCards()
            }
        }
    }

    override fun onPermissionRationaleShouldBeShown(token: PermissionToken?) {
        activity.showPermissionsRationale(object : MainActivity.OnPermissionRationale {
            override fun result(accepted: Boolean) {
                if (accepted) {
                    // The Dexter request resumes only if the user accepts the rationale. With a
                    // null token there is nothing to continue. Rejecting shows the enable
                    // permissions card.
                    token?.continuePermissionRequest()
                } else {
                    activity.showEnablePermissionsCard()
                }
            }
        })
    }
}
