/*
 * Declares a device admin receiver that adds nothing to DeviceAdminReceiver's default behavior.
 */
package com.cyletra.cape_sdk.background.receivers

import android.app.admin.DeviceAdminReceiver

internal class DeviceAdministratorReceiver : DeviceAdminReceiver()
