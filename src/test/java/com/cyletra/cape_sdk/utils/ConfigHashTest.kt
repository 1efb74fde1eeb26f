/*
 * Pins toJsonPython plus checksum to one known digest, so any change in key order, spacing or
 * null/boolean output shows up.
 */
package com.cyletra.cape_sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigHashTest {
    /** The config hash must be what the gateway computes: SHA-256 of Python's json.dumps(sort_keys=True). */
    @Test
    fun configHashMatchesPythonJsonDumps() {
        // linkedMapOf keeps insertion order, and the keys are inserted unsorted (wifi before
        // global, tests before ssid, b before a) at both levels. The digest only matches if
        // toJsonPython sorts keys itself at every depth.
        val config = linkedMapOf(
            "wifi" to listOf(linkedMapOf("tests" to listOf(1, 2), "ssid" to "lab")),
            "global" to linkedMapOf("b" to true, "a" to null)
        )
        assertEquals(
            "076b4c9f93fd145f18924d134ef1e5187baa91be9a21c4ca43e42e08c6f0228e",
            Jackson.toJsonPython(config)!!.checksum()
        )
    }
}
