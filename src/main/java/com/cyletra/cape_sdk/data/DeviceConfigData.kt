/*
 * Process-wide in-memory flags, unsynchronized and lost when the process ends.
 */
package com.cyletra.cape_sdk.data

object DeviceConfigData {
  var isDebugModeEnabled: Boolean = false
  var configMetadata: String? = null
}
