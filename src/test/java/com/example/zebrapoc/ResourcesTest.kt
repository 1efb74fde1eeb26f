/*
 * Checks resources without launching an activity. Four layouts are inflated through their
 * generated bindings under AppTheme, and the wifi card's background must be a LayerDrawable. The
 * SDK's BASE_URL must be a loopback http address ending in a slash, and FERNET_KEY must be 44
 * characters long.
 */
package com.example.zebrapoc

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.example.zebrapoc.databinding.ActivityMainBinding
import com.example.zebrapoc.databinding.CustomDialogBinding
import com.example.zebrapoc.databinding.FilePermissionDialogBinding
import com.example.zebrapoc.databinding.PermissionsAlertDialogBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * Wraps the application in AppTheme, so attributes the layouts take from the theme resolve as
     * they would in the app.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val inflater = LayoutInflater.from(context)

    /** Each binding's bind() throws on a missing or mistyped view, so inflating them checks the layouts. */
    @Test
    fun layoutsInflateThroughTheirBindings() {
        val main = ActivityMainBinding.inflate(inflater)
        // The inflated card's background must be a LayerDrawable, not just any drawable.
        assertTrue(main.wifiCard.root.background is android.graphics.drawable.LayerDrawable)
        CustomDialogBinding.inflate(inflater)
        PermissionsAlertDialogBinding.inflate(inflater)
        FilePermissionDialogBinding.inflate(inflater)
    }

    @Test
    fun sdkSettingsPointAtThisMachine() {
        val url = context.getString(com.cyletra.cape_sdk.R.string.BASE_URL)
        assertTrue(url.startsWith("http://127.0.0.1:") && url.endsWith("/"))
        // A Fernet key is 32 bytes in URL-safe base64, which is 44 characters.
        assertEquals(44, context.getString(com.cyletra.cape_sdk.R.string.FERNET_KEY).length)
    }
}
