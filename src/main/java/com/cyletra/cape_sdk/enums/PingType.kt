/*
 * Names two ping kinds, ICMP and TCP, with lowercase protocol labels.
 */
package com.cyletra.cape_sdk.enums

enum class PingType(val type: String) {
    ICMP_PING("icmp"), TCP_PING("tcp")
}
