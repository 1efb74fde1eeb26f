/*
 * Declares the local persistence contract: tests queued for upload with an upload status, issues
 * grouped by service and code, pcap uploads that failed, and analysis events for roaming and
 * voice. Callers save records, later retrieve the ones still to upload, then update or delete them
 * by their key.
 */
package com.cyletra.cape_sdk.data.database

import com.cyletra.cape_sdk.enums.UploadStatus
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.analysis.AnalysisStat
import com.cyletra.cape_sdk.testing.TestRunner
import com.cyletra.cape_sdk.testing.triage.IssueCode
import java.util.UUID
import kotlin.Pair

interface IDatabaseHelper {
  fun initialize()

  fun saveTest(testUuid: String, testJson: String, uploadStatus: UploadStatus, isConfiguredTest: Boolean)

  fun updateTestStatus(testUuid: String, uploadStatus: UploadStatus)

  fun deleteTest(testUuid: String)

  fun retrieveDefaultTestsToUpload(): List<TestResult<*>>

  fun retrieveConfiguredTestsToUpload(): List<TestRunner.ConfiguredTestResult>

  fun saveIssue(service: String, issueMap: Map<IssueCode, Issue>, code: String, uploadStatus: UploadStatus): MutableMap<IssueCode, Issue>?

  fun updateIssue(service: String, issueMap: Map<IssueCode, Issue>, code: String, uploadStatus: UploadStatus)

  /**
   * With a code the lookup is for one service and code, and without a code it is for the whole
   * service; deleteIssue has the same two forms.
   */
  fun retrieveIssue(service: String, code: String): MutableMap<IssueCode, Issue>?

  fun retrieveIssue(service: String): MutableMap<IssueCode, Issue>?

  fun deleteIssue(service: String)

  fun deleteIssue(service: String, code: String)

  fun saveFailedPcapIssues(issueUid: UUID, fileName: String)

  /**
   * Failed pcap uploads are stored with the issue UUID as key and the file name as value, but are
   * deleted and looked up by file name.
   */
  fun retrieveFailedPcapIssues(): Map<UUID, String>

  fun deleteEvent(eventUuid: String)

  fun deleteFailedPcapIssue(fileName: String)

  fun retrievePcapIssue(fileName: String): String?

  fun saveAnalysisEvent(analysisStat: AnalysisStat, success: Boolean, roaming: Boolean, roamingEventData: String)

  fun retrieveRoamEvents(): List<Pair<AnalysisStat, String>>

  fun retrieveVoiceEvents(): List<Pair<AnalysisStat, String>>

}
