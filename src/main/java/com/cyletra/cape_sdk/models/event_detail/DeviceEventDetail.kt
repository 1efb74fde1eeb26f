package com.cyletra.cape_sdk.models.event_detail

/**
 * Model for device info
 *
 * @param releaseVersion  Device version
 * @param sdkVersion  SDK version
 * @param brand  Device brand
 * @param device  Device name
 * @param buildFingerprint   Device fingerprint
 * @param buildNumber  Build number
 * @param buildHost   Build host
 * @param buildId   Build ID
 * @param appVersion   App version
 * @param appVersionCode   App version code
 */
data class DeviceEventDetail(
    val releaseVersion: String,
    val sdkVersion: String,
    val brand: String,
    val device: String,
    val buildFingerprint: String,
    val buildNumber: String,
    val buildHost: String,
    val buildId: String,
    val appVersion: String,
    val appVersionCode: Int
) : EventDetail
