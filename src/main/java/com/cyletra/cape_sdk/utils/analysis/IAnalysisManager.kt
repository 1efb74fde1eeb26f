/*
 * Contract for controlling one analysis feature: start, stop, query running state, manage event
 * listeners and toggle event saving.
 */
package com.cyletra.cape_sdk.utils.analysis

import android.os.RemoteException

interface IAnalysisManager {

    fun startAnalysis(): Boolean

    fun stopAnalysis(): Boolean

    @get:Throws(RemoteException::class)
    val isAnalysisRunning: Boolean

    @Throws(RemoteException::class)
    fun registerAnalysisListeners(): Boolean

    fun unregisterListeners()

    var isEnabled: Boolean

    var listenersRegistered: Boolean
}
