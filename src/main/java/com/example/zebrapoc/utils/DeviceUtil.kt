/*
 * Declares a version string and an integer version code as compile-time constants.
 */
package com.example.zebrapoc.utils

const val appVersion = "1.2.0"
const val appVersionCode = 62
