/*
 * A callable action that reports a rejected permissions rationale to its callback.
 */
package com.example.zebrapoc

internal class PermissionsRationaleReject(private val onPermissionRationale: MainActivity.OnPermissionRationale) : () -> Unit {
    override fun invoke() {
        onPermissionRationale.result(accepted = false)
    }
}
