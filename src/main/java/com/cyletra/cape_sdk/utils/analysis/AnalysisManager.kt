/*
 * Stops the running analysis through AnalysisHelper, stores the stop time in preferences and
 * schedules a restart check ten seconds later. The restart goes through the VoiceAnalysisManager
 * singleton and only happens if the Wfw service then reports it is not connected.
 */
package com.cyletra.cape_sdk.utils.analysis

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyletra.cape_sdk.AnalysisHelper
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.utils.analysis.voice.VoiceAnalysisManager
import com.cyletra.cape_sdk.wfw.WfwService
import timber.log.Timber

/**
 * AnalysisManager takes care of stopping analysis and restarting it
 * after a delay when Wfw is not connected.
 */
internal class AnalysisManager(private val context: Context, private val sharedPrefs: PreferencesManager) {

  private val analysisHelper = AnalysisHelper(context)

  fun stopAnalysis() {
    Timber.d("CapeSdkWorker Stopping analysis...")
    analysisHelper.destructAnalysis()
    sharedPrefs.saveAnalysisStopTime(System.currentTimeMillis())
    // The delayed check runs on the main looper whatever thread called stopAnalysis, and each call
    // posts its own check.
    Handler(Looper.getMainLooper()).postDelayed({ startAnalysis() }, 10000)
  }

  private fun startAnalysis() {
    if(!WfwService.getInstance(context).connected) {
      Timber.d("CapeSdkWorker Starting analysis...")
      VoiceAnalysisManager.getInstance(context).startAnalysis()
    }
  }

}
