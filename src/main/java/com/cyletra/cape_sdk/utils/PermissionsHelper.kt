/*
 * Checks and requests runtime permissions, defaulting to CapeSDK.PERMISSIONS.
 * checkAllPermissionsGranted answers synchronously. checkPermissions asks through Dexter and
 * reports back later through PermissionsRequestListener.
 */
package com.cyletra.cape_sdk.utils

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.content.ContextCompat
import com.cyletra.cape_sdk.CapeSDK
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import timber.log.Timber

object PermissionsHelper {

    /**
     * Returns false at the first permission that is not granted. A null or empty list returns
     * true.
     */
    fun checkAllPermissionsGranted(context: Context, permissions: List<String>? = CapeSDK.PERMISSIONS): Boolean {
        permissions?.forEach {
            if(ContextCompat.checkSelfPermission(context, it) != PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun
            checkPermissions(
        context: Context,
        permissions: List<String>? = CapeSDK.PERMISSIONS,
        permissionsListener: PermissionsRequestListener?,
        showPermissionsRationale: Boolean = false) {

        // The result arrives later in onPermissionsChecked. A null listener means the result is
        // only logged.
        Dexter.withContext(context)
            .withPermissions(permissions)
            .withListener(
                object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        Timber.d("Permissions granted? : ${report.areAllPermissionsGranted()}")
                        permissionsListener?.onPermissionsResults(report.areAllPermissionsGranted())
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
                        // When showPermissionsRationale is true, the caller gets the token and
                        // must continue or cancel the request. Otherwise the request continues
                        // automatically, and nothing happens if the token is null.
                        when {
                            showPermissionsRationale -> permissionsListener?.onPermissionRationaleShouldBeShown(token)
                            token != null -> token.continuePermissionRequest()
                        }
                    }
                }
            ).check()
    }

    /**
     * A caller receiving a token in onPermissionRationaleShouldBeShown must resolve it before the
     * permission dialog can proceed.
     */
    interface PermissionsRequestListener {
        fun onPermissionsResults(allPermissionsAccepted: Boolean)
        fun onPermissionRationaleShouldBeShown(token: PermissionToken?)
    }

}
