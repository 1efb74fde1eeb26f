/*
 * Pairs an issue with the file name of its capture.
 */
package com.cyletra.cape_sdk.models

data class PcapIssue(
    val issue: Issue,
    val fileName: String,
 )
