/*
 * Shared string constants: a file name prefix, an issue type name and a device token.
 */
package com.cyletra.cape_sdk.constants

object Constants {
  const val FILE_PREFIX = "CAPE_"
  const val PCAP_ISSUE = "PCAP_ISSUE"
  const val API_DEVICE_TOKEN =
    "YOUR_API_DEVICE_TOKEN"
}
