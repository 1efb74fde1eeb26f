/*
 * Accepts files whose name contains a substring. The substring is stored in the companion, so
 * every instance uses the value from the most recently built filter.
 */
package com.cyletra.cape_sdk.wfw

import java.io.File
import java.io.FileFilter

class SubstringFileFilter(substring: String?) : FileFilter {
    companion object {
        private var substring: String? = null
    }

    init {
        Companion.substring = substring
    }

    override fun accept(file: File): Boolean {
        return file.name.contains(substring!!)
    }
}
