/*
 * Holds one status code constant whose string value is run_test.
 */
package com.cyletra.cape_sdk.enums

enum class StatusCode(val code: String) {
    RUN_TEST("run_test")
}
