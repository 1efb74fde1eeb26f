/*
 * A callable action that reports an accepted permissions rationale to its callback.
 */
package com.example.zebrapoc

internal class PermissionsRationaleAccept(private val onPermissionRationale: MainActivity.OnPermissionRationale) : () -> Unit {
    override fun invoke() {
        onPermissionRationale.result(accepted = true)
    }
}
