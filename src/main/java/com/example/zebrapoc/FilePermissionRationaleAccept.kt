/*
 * A callable action that reports an accepted file-permission rationale to its callback.
 */
package com.example.zebrapoc

internal class FilePermissionRationaleAccept(private val onPermissionRationale: MainActivity.OnPermissionRationale) : () -> Unit {
    override fun invoke() {
        onPermissionRationale.result(accepted = true)
    }
}
