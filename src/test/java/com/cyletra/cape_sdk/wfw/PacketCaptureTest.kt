package com.cyletra.cape_sdk.wfw

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import com.cyletra.cape_sdk.DeviceRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Packet capture around a failing test in full mode, on a Zebra device whose capture runs through
 * the SMU broadcasts (its WFW service gives no interface): the capture is uploaded through the
 * gateway's presigned URL and named on the issue.
 */
@RunWith(RobolectricTestRunner::class)
class PacketCaptureTest {
    @get:Rule val device = DeviceRule()

    /** Plays the device's SMU service: a capture started by broadcast is written where it writes them. */
    class SmuCaptures : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val name = intent.getStringExtra("SETTING")!!.removePrefix("file_name:")
            File(Environment.getExternalStorageDirectory(), "smu/smu_pcap").apply { mkdirs() }
                .resolve("$name.zip").writeBytes(ByteArray(4096) { it.toByte() })
        }
    }

    private fun smuCaptures() {
        val start = IntentFilter("com.zebra.smartmu.action.start.packetcapture")
        val component = ComponentName("com.zebra.smartmu", SmuCaptures::class.java.name)
        shadowOf(device.context.packageManager).addReceiverIfNotPresent(component)
        shadowOf(device.context.packageManager).addIntentFilterForReceiver(component, start)
        val smu = HandlerThread("smu").apply { start() }
        device.context.registerReceiver(SmuCaptures(), start, null, Handler(smu.looper), Context.RECEIVER_EXPORTED)
    }

    @Test
    fun aFailingTestsCaptureIsUploadedAndNamedOnTheIssue() {
        device.zebraDevice()
        val wfw = "com.zebra.smartmu.wfwsupportservice"
        shadowOf(device.context).setComponentNameAndServiceForBindServiceForIntent(
            Intent("$wfw.WFWSupportService").setPackage(wfw), ComponentName(wfw, "$wfw.WFWSupportService"), Binder())
        smuCaptures()
        device.gateway.pcapMode = "full"
        device.gateway.httpTargetFails = true
        device.startSdkCycle()
        val uploads = device.gateway.received("upload")
        assertTrue(uploads.isNotEmpty())
        val file = uploads.first().substringBefore(" ")
        assertTrue(device.gateway.received("issue").joinToString().contains(file))
    }
}
