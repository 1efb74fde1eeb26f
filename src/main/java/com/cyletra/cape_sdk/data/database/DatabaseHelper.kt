package com.cyletra.cape_sdk.data.database

import android.content.Context
import com.cyletra.cape_sdk.R
import com.cyletra.cape_sdk.enums.UploadStatus
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.analysis.AnalysisStat
import com.cyletra.cape_sdk.testing.TestRunner
import com.cyletra.cape_sdk.testing.tests.ConfiguredTest
import com.cyletra.cape_sdk.testing.tests.HttpGet
import com.cyletra.cape_sdk.testing.tests.Ping
import com.cyletra.cape_sdk.testing.tests.Telnet
import com.cyletra.cape_sdk.testing.triage.IssueCode
import com.cyletra.cape_sdk.utils.GsonHelper
import com.cyletra.cape_sdk.utils.Jackson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.UUID
import org.dizitart.kno2.documentOf
import org.dizitart.kno2.nitrite
import org.dizitart.no2.Cursor
import org.dizitart.no2.IndexOptions
import org.dizitart.no2.IndexType
import org.dizitart.no2.Nitrite
import org.dizitart.no2.NitriteCollection
import org.dizitart.no2.filters.Filters.and
import org.dizitart.no2.filters.Filters.eq
import org.json.JSONObject

/**
 * All methods except initialize() need initialize() to have run first; the collections are
 * lateinit and throw if touched before then.
 */
class DatabaseHelper(private val context: Context) : IDatabaseHelper {

    companion object {
        const val TEST_COLLECTION_NAME = "tests"
        const val ISSUES_COLLECTION_NAME = "issues"
        const val ISSUE_PCAP_COLLECTION_NAME = "pcap_issues"
        const val EVENTS_COLLECTION_NAME = "events"
        const val EVENT = "event"
        const val TEST_JSON = "test_json"
        const val TEST_UUID = "test_uuid"
        const val ISSUE_JSON = "issue_json"
        const val ISSUE_CODE = "issue_code"
        const val SERVICE = "service"
        const val UPLOAD_STATUS = "upload_status"
        const val EVENT_UUID = "event_uuid"
        const val EVENT_TYPE = "event_type"
        const val EVENT_STATUS = "event_status"
        const val ROAMING_JSON = "roaming_json"
        const val ROAM_EVENT = "roam_event"
        const val VOICE_EVENT = "voice_event"
        const val PCAP_ISSUE_UUID = "pcap_issue_uuid"
        const val PCAP_FILE_NAME = "file_name"
        const val TEST_DATABASE_NAME = "cape_tests_issues.db"
        const val TEST_DATABASE_PATH = "Cape_Tests_Issues"
        const val IS_CONFIGURED_TEST = "is_configured_test"
        const val TAG = "DatabaseHelper"




        @Volatile
        private var instance: IDatabaseHelper? = null

        @JvmStatic
        fun initInstance(context: Context): IDatabaseHelper {
            // Double-checked locking. The @Volatile field lets the unlocked read see a fully built
            // instance, and the second null check inside the lock stops two threads from each
            // creating one.
            return instance ?: synchronized(this) {
                instance ?: DatabaseHelper(context).also { instance = it }
            }
        }
        @JvmStatic
        fun getDbInstance(): IDatabaseHelper {
            // Throws if initInstance() has not been called yet.
            return instance!!
        }
    }

    /**
     * A TypeToken keeps the generic key and value types, so Gson rebuilds IssueCode keys and Issue
     * values instead of plain strings and maps.
     */
    private val issueCodeConverterToken: Type = object : TypeToken<Map<IssueCode, Issue>>() {}.type

    private lateinit var nitriteDb: Nitrite
    private lateinit var testsCollection: NitriteCollection
    private lateinit var issuesCollection: NitriteCollection
    private lateinit var pcapCollection: NitriteCollection
    private lateinit var eventsCollection: NitriteCollection

    /**
     * Initializes the database
     */
    override fun initialize() {
        // An existing file opens only with the same user name and password it was created with, so
        // changing these resources locks out stored data.
        nitriteDb = nitrite(context.getString(R.string.DATABASE_USERNAME), context.getString(R.string.DATABASE_PASSWORD)) {
            file =
                File("${context.getExternalFilesDir(TEST_DATABASE_PATH)!!.absolutePath}${File.separator}${TEST_DATABASE_NAME}")
            autoCommitBufferSize = 2048
            compress = true
            autoCompact = false
        }

        // Create tests and issues Collections
        testsCollection = nitriteDb.getCollection(TEST_COLLECTION_NAME)
        if (!testsCollection.hasIndex(TEST_UUID)) {
            // Unique index, so saveTest with a test UUID that is already stored fails instead of
            // adding a second row.
            testsCollection.createIndex(TEST_UUID, IndexOptions.indexOptions(IndexType.Unique))
        }
        issuesCollection = nitriteDb.getCollection(ISSUES_COLLECTION_NAME)

        // Runs on every start, so the issues collection never keeps an ISSUE_CODE index and
        // enforces no uniqueness. Several documents may share a service and code.
        if (issuesCollection.hasIndex(ISSUE_CODE)) {
            issuesCollection.dropIndex(ISSUE_CODE)
        }

        // Create events Collection
        eventsCollection = nitriteDb.getCollection(EVENTS_COLLECTION_NAME)
        if (!eventsCollection.hasIndex(EVENT_UUID)) {
            // Non-unique, so the same event UUID can be stored more than once; deleteEvent removes
            // every copy.
            eventsCollection.createIndex(
                EVENT_UUID,
                IndexOptions.indexOptions(IndexType.NonUnique)
            )
        }

        // Create pcap issues Collection
        pcapCollection = nitriteDb.getCollection(ISSUE_PCAP_COLLECTION_NAME)
        if (!pcapCollection.hasIndex(PCAP_FILE_NAME)) {
            // Unique on file name, so each pcap file maps to at most one issue UUID; the same UUID
            // may appear for several files.
            pcapCollection.createIndex(
                PCAP_FILE_NAME,
                IndexOptions.indexOptions(IndexType.Unique)
            )
        }
    }

    /**
     * Save test
     *
     * @param testUuid UUID to allow updating the status of a single test
     * @param testJson Test JSON
     * @param uploadStatus Test upload status
     * @param isConfiguredTest Flag to allow filtering configured tests from regular tests
     */
    override fun saveTest(
        testUuid: String,
        testJson: String,
        uploadStatus: UploadStatus,
        isConfiguredTest: Boolean
    ) {
        // The enum and boolean are stored as values, and the upload queries compare against them
        // with eq, so their types must stay the same here and there.
        val document =
            documentOf(
                Pair(TEST_UUID, testUuid),
                Pair(TEST_JSON, testJson),
                Pair(UPLOAD_STATUS, uploadStatus),
                Pair(IS_CONFIGURED_TEST, isConfiguredTest)
            )
        testsCollection.insert(document)
    }

    /**
     * Save issue
     *
     * @param service Service related to the issue
     * @param issueMap Issue
     * @param code IssueCode
     * @param uploadStatus Issue upload status
     */
    override fun saveIssue(service: String, issueMap: Map<IssueCode, Issue>, code: String, uploadStatus: UploadStatus): MutableMap<IssueCode, Issue>? {
        val document =
            documentOf(
                Pair(SERVICE, service),
                Pair(ISSUE_CODE, code),
                Pair(ISSUE_JSON, GsonHelper.gson.toJson(issueMap)),
                Pair(UPLOAD_STATUS, uploadStatus)
            )
        issuesCollection.insert(document)
        // Reads back with the same query as retrieveIssue, so when several documents share service
        // and code, it returns whichever the cursor yields first.
        return retrieveIssue(service, code)
    }

    /**
     * Save failed pcap issues
     *
     * @param issueUid Issue UID
     * @param fileName Pcap file
     */
    override fun saveFailedPcapIssues(issueUid: UUID, fileName: String) {
        val document =
            documentOf(
                Pair(PCAP_ISSUE_UUID, issueUid),
                Pair(PCAP_FILE_NAME, fileName)
            )
        pcapCollection.insert(document)
    }

    /**
     * Update issue
     *
     * @param service Service related to the issue code
     * @param issueMap Issue
     * @param code IssueCode
     * @param uploadStatus Issue upload status
     */
    override fun updateIssue(service: String, issueMap: Map<IssueCode, Issue>, code: String, uploadStatus: UploadStatus) {
        val document =
            documentOf(
                Pair(SERVICE, service),
                Pair(ISSUE_CODE, code),
                Pair(ISSUE_JSON, GsonHelper.gson.toJson(issueMap)),
                Pair(UPLOAD_STATUS, uploadStatus)
            )
        // Replaces the fields of every document matching service and code. If none match, nothing
        // is inserted.
        issuesCollection.update(
            and(
                eq(SERVICE, service),
                eq(ISSUE_CODE, code),
            ),
            document
        )
    }

    /**
     * Delete test
     *
     * @param testUuid UUID to allow updating the status of a single test
     */
    override fun deleteTest(testUuid: String) {
        testsCollection.remove(eq(TEST_UUID, testUuid))
    }

    /**
     * Delete issue
     *
     * @param service Service related to the issue
     * @param code IssueCode
     */
    override fun deleteIssue(service: String, code: String) {
        issuesCollection.remove(and(eq(SERVICE, service), eq(ISSUE_CODE, code)))
    }

    /**
     * Delete issue
     *
     * @param service Service related to the issue
     */
    override fun deleteIssue(service: String) {
        issuesCollection.remove(eq(SERVICE, service))
    }

    /**
     * Update test status
     *
     * @param testUuid UUID to allow updating the status of a single test
     * @param uploadStatus Test upload status
     */
    override fun updateTestStatus(testUuid: String, uploadStatus: UploadStatus) {
        // get document
        val document = testsCollection.find(eq(TEST_UUID, testUuid)).firstOrNull()
        // update document
        document?.put(UPLOAD_STATUS, uploadStatus)
        // update test status on db
        document?.let {
            // Only runs when a document exists; an unknown UUID leaves the collection unchanged.
            testsCollection.update(eq(TEST_UUID, testUuid), it)
        }
    }

    /**
     * Retrieve configured tests not uploaded
     *
     * @return list of configured tests not uploaded
     */
    override fun retrieveConfiguredTestsToUpload(): List<TestRunner.ConfiguredTestResult> {
        val selector = and(
            eq(UPLOAD_STATUS, UploadStatus.NOT_UPLOADED),
            eq(IS_CONFIGURED_TEST, true))

        val documentList: Cursor = testsCollection.find(selector)
        val tests: MutableList<TestRunner.ConfiguredTestResult> = mutableListOf()

        // extract test json and create both a test and a result
        documentList.forEach {
            val json = it[TEST_JSON].toString()
            // Configured tests are stored as {"test": {..., "config": {"type": ...}}, "result":
            // {...}}. A missing "test" or "config" object gives null and fails on the next call.
            val testType = JSONObject(json).optJSONObject("test").optJSONObject("config").optString("type")
            val testResult = GsonHelper.gson.fromJson(JSONObject(json).optJSONObject("result").toString(), TestResult::class.java)
            // The UUID column overrides whatever UUID the stored JSON carries.
            testResult.testUuid = it[TEST_UUID].toString()
            val configuredTest = when (testType) {
                Ping.CONFIG_TYPE_TCP_PING -> GsonHelper.gson.fromJson(JSONObject(json).optJSONObject("test").toString(), Ping::class.java)
                Ping.CONFIG_TYPE_ICMP_PING -> GsonHelper.gson.fromJson(JSONObject(json).optJSONObject("test").toString(), Ping::class.java)
                HttpGet.CONFIG_TYPE -> GsonHelper.gson.fromJson(JSONObject(json).optJSONObject("test").toString(), HttpGet::class.java)
                Telnet.CONFIG_TYPE_TELNET -> GsonHelper.gson.fromJson(JSONObject(json).optJSONObject("test").toString(), Telnet::class.java)
                else -> // default
                    GsonHelper.gson.fromJson(JSONObject(json).optJSONObject("test").toString(), ConfiguredTest::class.java)
            }
            tests.add(TestRunner.ConfiguredTestResult(configuredTest, testResult))
        }
        return tests
    }

    /**
     * Retrieve default tests not uploaded
     *
     * @return list of default tests not uploaded
     */
    override fun retrieveDefaultTestsToUpload(): List<TestResult<*>> {
        val selector = and(
            eq(UPLOAD_STATUS, UploadStatus.NOT_UPLOADED),
            eq(IS_CONFIGURED_TEST, false))

        val documentList: Cursor = testsCollection.find(selector)
        val tests: MutableList<TestResult<*>> = mutableListOf()

        // extract test json and create a test result
        documentList.forEach {
            val json = it[TEST_JSON].toString()
            // Unlike configured tests, the whole stored JSON here is the TestResult itself, with
            // no "test"/"result" wrapper.
            val testResult = GsonHelper.gson.fromJson(json, TestResult::class.java)
            testResult.testUuid = it[TEST_UUID].toString()
            tests.add(testResult)
        }
        return tests
    }

    /**
     * Retrieve issue
     *
     * @param service Service related to the issue code
     * @param code IssueCode
     *
     * @return issue
     */
    override fun retrieveIssue(service: String, code: String): MutableMap<IssueCode, Issue>? {
        // An empty document counts as no match, so the result is null.
        val document = issuesCollection.find(and(eq(SERVICE, service), eq(ISSUE_CODE, code))).firstOrNull()?.takeIf {
            it.isNotEmpty()
        }

        return document?.get(ISSUE_JSON)?.let {
            GsonHelper.gson.fromJson<MutableMap<IssueCode, Issue>>(it.toString(), issueCodeConverterToken)
        }
    }

    /**
     * Retrieve issue
     *
     * @param service Service related to the issue
     *
     * @return a coded issue
     * @see Issue
     */
    override fun retrieveIssue(service: String): MutableMap<IssueCode, Issue>? {
        val documents = issuesCollection.find(eq(SERVICE, service))
        val map = mutableMapOf<IssueCode, Issue>()
        documents.forEach {
            if (it.isNotEmpty()) {
                it[ISSUE_JSON]?.let {
                    GsonHelper.gson.fromJson<MutableMap<IssueCode, Issue>>(
                        it.toString(),
                        issueCodeConverterToken
                    )?.let {
                        // Documents are merged in cursor order; a later document with the same
                        // IssueCode replaces the earlier entry.
                        map.putAll(it)
                    }
                }
            }


        }

        // Returns null rather than an empty map when nothing was found or decoded.
        return if (map.isNotEmpty())
            map
        else
            null
    }

    /**
     * Save roam or voice event
     *
     * @param analysisStat Event stat
     * @param success event pass or fail
     * @param roaming Flag if it is a roaming event or not
     * @param roamingEventData Roaming event json
     */
    override fun saveAnalysisEvent(
        analysisStat: AnalysisStat,
        success: Boolean,
        roaming: Boolean,
        roamingEventData: String
    ) {
        // Throws if the stat has no UUID or cannot be serialised.
        val uuid = analysisStat.uuid!!
        val event = Jackson.toJson(analysisStat)!!
        val eventType = if (roaming) ROAM_EVENT else VOICE_EVENT
        val document =
            documentOf(
                Pair(EVENT_UUID, uuid),
                Pair(EVENT_TYPE, eventType),
                Pair(EVENT_STATUS, success),
                Pair(EVENT, event),
                Pair(ROAMING_JSON, if (roaming) roamingEventData else "")
            )
        eventsCollection.insert(document)
    }

    /**
     * Retrieve roam or voice events
     *
     * @param eventType ROAM_EVENT or VOICE_EVENT
     * @return list of pair event stat object and its roaming json
     */
    private fun retrieveAnalysisEvents(eventType: String): List<Pair<AnalysisStat, String>> {
        val selector = eq(EVENT_TYPE, eventType)
        val documentList: Cursor = eventsCollection.find(selector)

        val events: MutableList<Pair<AnalysisStat, String>> = mutableListOf()

        // extract event json and create the event stat object
        documentList.forEach {
            val json = it[EVENT].toString()
            val event = GsonHelper.gson.fromJson(json, AnalysisStat::class.java)
            // Keeps the raw stored JSON alongside the parsed object.
            event.eventString = json
            // Documents without ROAMING_JSON yield "" instead of the text "null".
            events.add(Pair(event, (it[ROAMING_JSON] ?: "").toString()))
        }
        return events
    }

    /**
     * Retrieve roam events
     *
     * @return list of pair roam event stat object and its json
     */
    override fun retrieveRoamEvents(): List<Pair<AnalysisStat, String>> {
        return retrieveAnalysisEvents(ROAM_EVENT)
    }

    /**
     * Retrieve voice events
     *
     * @return list of pair voice event stat object and its json
     */
    override fun retrieveVoiceEvents(): List<Pair<AnalysisStat, String>> {
        return retrieveAnalysisEvents(VOICE_EVENT)
    }

    /**
     * Delete roam or voice event
     *
     * @param eventUuid Event uuid
     */
    override fun deleteEvent(eventUuid: String) {
        eventsCollection.remove(eq(EVENT_UUID, eventUuid))
    }

    /**
     * Delete failed pcap file
     *
     * @param fileName Pcap file name
     */
    override fun deleteFailedPcapIssue(fileName: String) {
        pcapCollection.remove(eq(PCAP_FILE_NAME, fileName))
    }

    /**
     * Retrieve failed pcap issues
     *
     * @return map of failed pcap issues indexed by issue UID
     */
    override fun retrieveFailedPcapIssues(): Map<UUID, String> {
        return pcapCollection.find().filter {
            it.isNotEmpty()
        }.associate {
            val fileName = it[PCAP_FILE_NAME].toString()
            // The cast holds because saveFailedPcapIssues stores a UUID object. If two files share
            // an issue UUID, only the last file name seen survives in the map.
            val uuid: UUID = it[PCAP_ISSUE_UUID] as UUID
            Pair(uuid, fileName)
        }
    }

    /**
     * Retrieve failed pcap issue
     *
     * @param fileName Pcap file name
     * @return issue UID related to a pcap file name
     */
    override fun retrievePcapIssue(fileName: String): String? {
        // The unique file-name index means at most one document matches, so this yields that issue
        // UUID as text or null.
        return pcapCollection.find(eq(PCAP_FILE_NAME, fileName))
            .filter {
                it.isNotEmpty()
            }.associate {
                val pcapFileName = it[PCAP_FILE_NAME].toString()
                val issueUid: UUID = it[PCAP_ISSUE_UUID] as UUID
                Pair(issueUid, pcapFileName)
            }.keys.firstOrNull()?.toString()
    }
}
