/*
 * A callable action that reports a rejected file-permission rationale to its callback.
 */
package com.example.zebrapoc

internal class FilePermissionRationaleReject(private val onPermissionRationale: MainActivity.OnPermissionRationale) : () -> Unit {
    override fun invoke() {
        onPermissionRationale.result(accepted = false)
    }
}
