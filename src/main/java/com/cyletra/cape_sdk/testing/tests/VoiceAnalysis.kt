/*
 * Converts one stored voice-call AnalysisStat into a TestResult.VoiceAnalysis, choosing the
 * outcome from its severity string. INFO gives success, while WARNING and ERROR give failures with
 * VoiceCallWarning or VoiceCallFailed; each handled case copies the event timestamp onto the
 * result and deletes the stored event by uuid. Any other or null severity returns null and leaves
 * the event stored.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.RawCheck
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.utils.analysis.AnalysisResultUtil
import com.cyletra.cape_sdk.models.analysis.AnalysisStat

internal class VoiceAnalysis(
    private val analysisStat: AnalysisStat
) : Test<TestResult.VoiceAnalysis>() {
    private val serviceName = VOICE_SERVICE_UID

    override fun execute(common: BaseModel.Common?): TestResult.VoiceAnalysis? {
        val analysisEventExtra = AnalysisResultUtil.buildAnalysisEventExtra(analysisStat)
        val analysisEvent = AnalysisResultUtil.buildAnalysisResult(analysisStat)
        // Value of the first param keyed "Reason"; null when paramList is null or lacks that key.
        val reason = analysisStat.paramList?.firstOrNull { it.key == PARAM_REASON }?.value
        var testResult: TestResult.VoiceAnalysis? = null
        analysisStat.severity?.let {
            when (it) {
                "INFO" -> {
                    // The flag is true only for a "Bye" reason, otherwise null rather than false;
                    // both failure branches pass false.
                    testResult = TestResult.VoiceAnalysis.succeeded(
                        common!!,
                        analysisEventExtra,
                        analysisEvent,
                        this,
                        if (reason == PARAM_BYE_MESSAGE) true else null,
                        analysisStat.service,
                    )
                    testResult?.timestamp = analysisEvent.timestamp
                    // A null uuid throws here, after testResult is built but before it is
                    // returned.
                    DatabaseHelper.getDbInstance().deleteEvent(analysisStat.uuid!!)
                }
                "WARNING" -> {
                    testResult =
                        TestResult.VoiceAnalysis.failed(
                            common!!,
                            analysisEventExtra,
                            analysisEvent,
                            FarshotError.VoiceAnalysis.VoiceCallWarning(null),
                            this,
                            false,
                            analysisStat.service,
                        )
                    testResult?.timestamp = analysisEvent.timestamp
                    DatabaseHelper.getDbInstance().deleteEvent(analysisStat.uuid!!)
                }
                "ERROR" -> {
                    testResult =
                        TestResult.VoiceAnalysis.failed(
                            common!!,
                            analysisEventExtra,
                            analysisEvent,
                            FarshotError.VoiceAnalysis.VoiceCallFailed(null),
                            this,
                            false,
                            analysisStat.service,
                        )
                    testResult?.timestamp = analysisEvent.timestamp
                    DatabaseHelper.getDbInstance().deleteEvent(analysisStat.uuid!!)
                }
            }
        }

        return testResult
    }

    /**
     * Builds a new one-element list on every read, so items added to it are not kept.
     */
    override val raws: MutableList<RawCheck>
        get() {
            return mutableListOf(RawCheck(analysisStat.eventString, null, true))
        }

    /**
     * Always the constant id, independent of analysisStat.service, which goes separately into the
     * results.
     */
    override val service: String
        get() = serviceName

    companion object {
        private const val VOICE_SERVICE_UID = "workforce_connect"
        private const val PARAM_REASON = "Reason"
        private const val PARAM_BYE_MESSAGE = "Bye"
    }
}
