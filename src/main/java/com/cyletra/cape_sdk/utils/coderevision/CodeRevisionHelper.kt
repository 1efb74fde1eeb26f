package com.cyletra.cape_sdk.utils.coderevision

import android.content.Context

object CodeRevisionHelper {
    lateinit var codeRevision: String

    /**
     * Sets the code revision.
     * @param context The context of the application.
     */
    fun setCodeRevision(context: Context) {
        // codeRevision is lateinit, so reading it before this call throws
        // UninitializedPropertyAccessException.
        codeRevision = "1.2.0"
    }
}
