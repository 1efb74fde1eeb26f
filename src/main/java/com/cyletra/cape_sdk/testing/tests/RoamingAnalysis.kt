/*
 * Turns one stored roaming analysis statistic into a TestResult.RoamingAnalysis, choosing the
 * outcome from its severity string. ERROR and WARNING produce failed results carrying RoamFailed
 * or RoamWarning, and INFO produces a succeeded result. Each result carries the extra and result
 * built by AnalysisResultUtil and takes the result's timestamp. Once a result is built, the stored
 * event with the stat's uuid is deleted from the database. Any other severity returns null and
 * leaves the event in place.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.RawCheck
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.analysis.AnalysisStat
import com.cyletra.cape_sdk.utils.analysis.AnalysisResultUtil

class RoamingAnalysis(
    private val analysisStat: AnalysisStat,
    private val rawValues: List<RawCheck>,
    private val roamingEvent: String
) : Test<TestResult.RoamingAnalysis>() {

    override fun execute(common: BaseModel.Common?): TestResult.RoamingAnalysis? {
        val extra = AnalysisResultUtil.buildAnalysisEventExtra(analysisStat)

        val result = AnalysisResultUtil.buildAnalysisResult(analysisStat)

        var analysisResult: TestResult.RoamingAnalysis? =null

        // Severity matching is exact and case-sensitive, so "error" or an unknown value matches no
        // branch and execute returns null.
        when {
            analysisStat.severity == "ERROR" ->  {
                analysisResult = TestResult.RoamingAnalysis.failed(
                    common = common!!,
                    extra,
                    result,
                    FarshotError.RoamingAnalysis.RoamFailed(null),
                    this,
                    roamingEvent)
                analysisResult.timestamp = result.timestamp

                // remove analysis data from db
                DatabaseHelper.getDbInstance().deleteEvent(analysisStat.uuid!!)
            }

            analysisStat.severity == "INFO" -> {
                analysisResult = TestResult.RoamingAnalysis.succeeded(
                    common = common!!,
                    extra,
                    result,
                    this,
                    roamingEvent)
                analysisResult.timestamp = result.timestamp

                // uuid must be non-null here, or !! throws after the result has been built but
                // before it is returned.
                DatabaseHelper.getDbInstance().deleteEvent(analysisStat.uuid!!)
            }

            analysisStat.severity == "WARNING" -> {
                analysisResult = TestResult.RoamingAnalysis.failed(
                    common!!,
                    extra,
                    result,
                    FarshotError.RoamingAnalysis.RoamWarning(null),
                    this,
                    roamingEvent)
                analysisResult.timestamp = result.timestamp
                DatabaseHelper.getDbInstance().deleteEvent(analysisStat.uuid!!)
            }
        }
        return analysisResult
    }

    /**
     * Each read returns a new mutable copy, so changes made by callers never reach rawValues.
     */
    override val raws: MutableList<RawCheck>
        get() = rawValues.toMutableList()
}
