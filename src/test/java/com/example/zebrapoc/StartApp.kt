package com.example.zebrapoc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.waitFor
import com.cyletra.cape_sdk.wfw.WfwService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the program the way a device would (README: "Start the program"), not one of the tests:
 * `mvn -B test -Dtest=StartApp [-Dzebra=true]`. Robolectric hosts CapeApp and MainActivity on a
 * device with every permission granted and Wi-Fi connected to the stand-in gateway's network; the
 * app is provisioned by the gateway's link and the SDK worker runs its first cycle. Screenshots and
 * the requests the gateway received go to target/start (or -Dstart.dir).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val device = DeviceRule()
    private val out = File(System.getProperty("start.dir", "target/start")).apply { mkdirs() }

    private fun idle(millis: Long) = repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

    /** The activity's window, with the dialog it shows (dimmed behind, centred) drawn over it. */
    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File(out, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screenshot ${File(out, name).absolutePath}")
    }

    @Test
    fun start() {
        if (System.getProperty("zebra") == "true") {
            device.zebraDevice()
            WfwService.getInstance(device.context).startWfwService()   // as CapeApp does on a Zebra device
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(device.context, MainActivity::class.java)
        val before = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        idle(3000)
        screenshot(before, "1-before-provisioning.png")

        // The dashboard's provisioning link opens the app.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(device.gateway.provisioningLink())).setClass(device.context, MainActivity::class.java)
        val after = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        waitFor { device.prefs.lastSyncTime > 0 }
        idle(2000)
        screenshot(after, "2-after-provisioning.png")
        ShadowDialog.getLatestDialog()?.dismiss()
        idle(1000)
        screenshot(after, "3-status.png")

        File(out, "gateway-requests.txt").writeText(device.gateway.requests.joinToString("\n", postfix = "\n"))
        println("start: the gateway received:\n" + device.gateway.requests.joinToString("\n"))
        println("start: screenshots and gateway-requests.txt in ${out.absolutePath}")
    }
}
