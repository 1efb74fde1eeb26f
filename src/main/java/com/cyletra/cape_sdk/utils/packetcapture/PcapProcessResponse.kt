/*
 * Carries a success flag and optional detail text from start or restart.
 */
package com.cyletra.cape_sdk.utils.packetcapture

data class PcapProcessResponse(val isSuccessful:Boolean, val information:String?)
