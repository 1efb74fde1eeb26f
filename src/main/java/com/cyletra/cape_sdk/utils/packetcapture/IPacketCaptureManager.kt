/*
 * Declares the contract for preparing, checking support for, starting, restarting and stopping
 * packet capture.
 */
package com.cyletra.cape_sdk.utils.packetcapture

interface IPacketCaptureManager {
    fun init(fileName:String)

    fun wfwServiceSupported():Boolean
    fun startPacketCapturing(onFailure: (() -> Unit)?=null): PcapProcessResponse

    fun restartPacketCapturing(): PcapProcessResponse

    fun stopPacketCapturing(): Boolean

}
