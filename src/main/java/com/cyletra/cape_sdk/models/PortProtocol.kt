/*
 * Pairs a port with a protocol, both kept as nullable text.
 */
package com.cyletra.cape_sdk.models

data class PortProtocol(
    val port : String?,
    val protocol: String?
)
