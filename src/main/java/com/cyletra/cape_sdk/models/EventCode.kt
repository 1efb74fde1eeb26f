/*
 * Fixed set of event codes, each carrying a readable message. Jackson writes enums by constant
 * name by default, so renaming a constant changes the emitted code, not the message.
 */
package com.cyletra.cape_sdk.models

enum class EventCode(val message: String) {
    WFW_STATUS("Status of the wfw service integration"),
    TRIAGE_PCAP_EX("Exception during PCAP"),
    TRIAGE_PCAP_STARTED("PCAP started"),
    TRIAGE_PCAP_UPLOADED("PCAP uploaded"),
    TRIAGE_PCAP_OLD_PCAP_DELETED("Deleted old PCAP"),
    LOCATION_ENABLED_EX("RTTLocation enabled but no location from Zebra API"),
    NO_RTT_LOCATION_SUPPORTED_EX("Device does not support RTT Location"),
    LOCATION_NOT_ENABLED_EX("RTTLocation not enabled"),
    DEVICE_INFORMATION("Device information"),
    TRIAGE_NO_ISSUE("Triage concluded with no root cause"),
}
