/*
 * Persists test results as JSON through the DatabaseHelper instance, keyed by each result's
 * testUuid and marked NOT_UPLOADED. A flag separates configured results from default ones. Status
 * updates and deletions use the same testUuid, and the two retrieval methods supply the stored
 * results that TestRunner.run merges with fresh ones.
 */
package com.cyletra.cape_sdk.testing

import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.enums.UploadStatus
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.utils.GsonHelper

object TestStore {
    /**
     * Serializes the whole pair, test included, not just the result.
     */
    fun saveTestToDb(configuredTestResult: TestRunner.ConfiguredTestResult){
        DatabaseHelper.getDbInstance().saveTest(
            configuredTestResult.result.testUuid,
            GsonHelper.gson.toJson(configuredTestResult)!!,
            UploadStatus.NOT_UPLOADED,
            isConfiguredTest = true
        )
    }

    fun saveTestToDb(testResult: TestResult<*>){
        DatabaseHelper.getDbInstance().saveTest(
            testResult.testUuid,
            GsonHelper.gson.toJson(testResult),
            UploadStatus.NOT_UPLOADED,
            isConfiguredTest = false)
    }

    /**
     * Issues one database update per result. An empty list does nothing.
     */
    fun updateTestsUploadStatus(testResults: List<TestResult<*>>, uploadStatus: UploadStatus){
        testResults.forEach {
            DatabaseHelper.getDbInstance().updateTestStatus(it.testUuid,uploadStatus)
        }
    }

    fun removeTestsFromDb(testResults: List<TestResult<*>>){
        testResults.forEach {
            DatabaseHelper.getDbInstance().deleteTest(it.testUuid)
        }
    }

    fun retrieveConfiguredTestsToUpload(): List<TestRunner.ConfiguredTestResult> {
        return DatabaseHelper.getDbInstance().retrieveConfiguredTestsToUpload()
    }

    fun retrieveDefaultTestsToUpload():List<TestResult<*>>{
        return DatabaseHelper.getDbInstance().retrieveDefaultTestsToUpload()
    }
}
