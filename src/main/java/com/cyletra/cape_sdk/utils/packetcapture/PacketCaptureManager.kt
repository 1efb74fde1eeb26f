/*
 * Drives packet capture through the WFW support manager taken from the WfwService singleton, and
 * reports outcomes through Timber logs and pcap events built with EventBuilder. init must run
 * first, because start sends the JSON command that PacketCaptureUtil builds. Start, stop and the
 * private running check each read the manager from the service again on every call and store it in
 * a shared field. Restart chains stop, a fixed pause and start, and only tries to start when stop
 * reported success. One instance per process is handed out by getInstance.
 */
package com.cyletra.cape_sdk.utils.packetcapture

import android.content.Context
import com.cyletra.cape_sdk.event.EventBuilder
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.wfw.WfwService
import com.zebra.wfwsupportlib.event.IWFWEvent
import com.zebra.wfwsupportlib.event.IWFWEventListener
import com.zebra.wfwsupportlib.event.Status
import com.zebra.wfwsupportlib.manager.IWFWSupportManager
import timber.log.Timber

class PacketCaptureManager(private val context: Context) : IPacketCaptureManager {

    /**
     * Reassigned from WfwService at the top of start, stop and the running check, so each call
     * works with the manager the service holds at that moment.
     */
    private var wfwManager: IWFWSupportManager? = null


    override fun init(fileName:String) {
        PacketCaptureUtil.initDefaultLoggingCommand(fileName)
    }

    /**
     * Returns true only when both the Wi-Fi service and its manager are non-null; it checks
     * presence only, not whether capture is running.
     */
    override fun wfwServiceSupported(): Boolean {
        return WfwService.getInstance(context).wfwWifiService != null && WfwService.getInstance(context).wfwWifiService?.wfwManager != null
    }
    override fun startPacketCapturing(onFailure: (()->Unit)?): PcapProcessResponse {
        // Default text for the missing-manager case; the other branches overwrite it with the
        // Status text or an exception message.
        var responseString: String? = "Device is not licensed or WFW service is not available"
        try {
            if (WfwService.getInstance(context).wfwWifiService != null) {
                wfwManager = WfwService.getInstance(context).wfwWifiService?.wfwManager
                if (wfwManager == null) {
                    Timber.e("PCAP_ISSUE: Device is not licensed or WFW service is not available")
                    addPcapEvent(EventCode.TRIAGE_PCAP_EX, "Device is not licensed or WFW service is not available")
                } else {
                    // The result of the call chain is cast to Status, so a null at any step or a
                    // result of another type becomes null and counts as failure below.
                    val wrapper = wfwManager?.WFWFeatureClass()?.WFWLoggingManager()?.WFWLoggingStartFeature(PacketCaptureUtil.loggingCommand.toString()) as? Status
                    if (wrapper == null || !wrapper.status) {
                        // onFailure runs only when the start call returns a failed or null status,
                        // not when the service or manager is missing or an exception is thrown.
                        onFailure?.invoke()
                        responseString = wrapper?.toString()
                        Timber.e("PCAP_ISSUE: Unable to start packet capture: $wrapper")
                    } else {
                        responseString = wrapper.toString()
                        Timber.d(
                            "PCAP_ISSUE: Packet capture started with: ${
                                Jackson.toJson(
                                    wrapper
                                )
                            }"
                        )
                        // Success is returned only after the listener registers and the started
                        // event is built; an Error here leads to the false response at the end
                        // even though the start call succeeded.
                        try {
                            wfwManager?.WFWFeatureClass()?.WFWLoggingManager()
                                ?.WFWRegisterLoggingStatusEvents(eventListener)
                            EventBuilder.buildPcapEvent(EventCode.TRIAGE_PCAP_STARTED)
                            return PcapProcessResponse(true, responseString)
                        } catch (e: Error) {
                            responseString = e.message
                            addPcapEvent(EventCode.TRIAGE_PCAP_EX, "Error registering logging events listeners: ${e.message}")
                            Timber.e("PCAP_ISSUE: Error registering logging events listeners: ${e.message}")
                        }
                    }
                }
            } else {
                // A missing Wi-Fi service returns failure with null information rather than the
                // default text.
                responseString = null
            }
        } catch (e: Exception) {
            responseString = e.message
            Timber.e("PCAP_ISSUE: ${e.message}")
        }
        return PcapProcessResponse(false, responseString)
    }

    override fun restartPacketCapturing(): PcapProcessResponse {
        return if (stopPacketCapturing()) {
            // Example: when stop succeeds, the calling thread blocks for PCAP_DELAY, which is 3000
            // ms, before start runs.
            Thread.sleep(PCAP_DELAY) // Wait for stopping pcap to finish
            // Start is called without onFailure, so a failure here shows only through the added
            // event and the returned response.
            val response = startPacketCapturing()
            if (!response.isSuccessful) {
                addPcapEvent(EventCode.TRIAGE_PCAP_EX, "Unable to start packet capture after restart: ${response.information}")
            }
            response
        } else {
            PcapProcessResponse(false,
                "Packet capture could not successfully be stopped during the PCAP restart process.")
        }
    }

    /**
     * Returns true only when the stop call yields a Status whose flag is set; a missing service or
     * manager, a failed status and any Exception all return false, and no event is added.
     */
    override fun stopPacketCapturing(): Boolean {
        try {
            if (WfwService.getInstance(context).wfwWifiService != null) {
                wfwManager = WfwService.getInstance(context).wfwWifiService?.wfwManager
                if (wfwManager == null) {
                    Timber.e("PCAP_ISSUE: Device is not licensed or WFW service is not available")
                } else {
                    val wrapper = wfwManager?.WFWFeatureClass()?.WFWLoggingManager()?.WFWLoggingStopFeature() as? Status
                    if (wrapper == null || !wrapper.status) {
                        Timber.e("PCAP_ISSUE: Unable to stop packet capture; $wrapper")
                    } else { // NOSONAR
                        Timber.d("PCAP_ISSUE: Packet capture stopped with: ${Jackson.toJson(wrapper)}")
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e("PCAP_ISSUE: ${e.message}")
        }
        return false
    }

    /**
     * A null running status or any Exception counts as not running.
     */
    private fun packetCaptureRunning(): Boolean {
        try {
            if (WfwService.getInstance(context).wfwWifiService != null) {
                wfwManager = WfwService.getInstance(context).wfwWifiService?.wfwManager
                if (wfwManager != null) {
                    val isRunning =
                        wfwManager?.WFWFeatureClass()?.WFWLoggingManager()?.WFWLoggingRunningStatus()
                    return isRunning != null && isRunning
                }
            }
        } catch (e: Exception) {
            Timber.e("PacketCaptureManager: ${e.message}")
        }
        return false
    }

    /**
     * Registered after a successful start; it only logs each event as JSON and answers 0 to both
     * callbacks.
     */
    private val eventListener = object : IWFWEventListener.Stub() {
        override fun onEvent(level: Int, event: IWFWEvent): Int {
            Timber.d("PacketCaptureManager: ${Jackson.toJson(event)}")
            return 0
        }

        override fun getPauseStatus(): Int {
            return 0
        }
    }

    /**
     * Lets the failure paths attach a custom message to the event code.
     */
    private fun addPcapEvent(eventCode: EventCode, message: String? = null) {
        EventBuilder.buildPcapEvent(eventCode, customMessage = message)
    }

    companion object {
        /**
         * Volatile so that the unsynchronized first null check in getInstance sees a fully
         * published instance.
         */
        @Volatile private var instance: PacketCaptureManager? = null
        private const val PCAP_DELAY: Long = 3000 // 3 seconds, how long to wait after stopping packet capture before starting packet capture
        private const val TAG = "PacketCaptureManager"

        /**
         * Double-checked locking: only the first caller's context is kept, and later calls return
         * the stored instance and ignore their context.
         */
        fun getInstance(context: Context): IPacketCaptureManager {
            return instance ?: synchronized(this) {
                instance ?: PacketCaptureManager(context).also { instance = it }
            }
        }

        /**
         * Returns the existing instance, or null if getInstance(context) has not run yet; it never
         * creates one.
         */
        fun getInstance():PacketCaptureManager? {
            return instance
        }
    }
}
