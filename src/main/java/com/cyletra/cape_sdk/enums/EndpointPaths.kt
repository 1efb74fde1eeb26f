/*
 * Holds device API path templates whose %s takes a device identifier through String.format, as
 * EventUploader does for POST_EVENTS with the settings' deviceUid.
 */
package com.cyletra.cape_sdk.enums

enum class EndpointPaths(val path: String) {
    GET_DEVICE_CONFIG("/device/%s/config"),
    POST_TEST_RESULTS("/device/%s/test-result"),
    POST_ISSUES("/device/%s/issue"),
    POST_EVENTS("/device/%s/event"),
    POST_PCAP("/device/%s/issue/actions/generate-direct-upload-url"),
    GET_DEVICE_CONNECTIVITY("/device/%s/connectivity"),
    NETWORK_AUTO_CONFIG("/device/%s/ssids"),
    RUN_TEST_PATH("/device/%s/status"),
    GET_FLOOR_MAP("/device/%s/floormap")
}
