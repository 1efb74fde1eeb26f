/*
 * Keeps confirmed issues per service in the database through DatabaseHelper, which returns them as
 * a map from IssueCode to Issue. Every operation reloads that map from the database instead of
 * caching it, changes the in-memory copy, then writes the change back, so the store holds no state
 * of its own. put accepts only confirmed issues that have a service and marks each write
 * NOT_UPLOADED. removeAll deletes issues one code at a time and drops the service entry once
 * nothing is left. A second group of methods saves, lists, looks up and deletes failed pcap
 * issues, keyed by issue UID with a file name normalised by formatForFile.
 */
package com.cyletra.cape_sdk.testing.triage

import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.enums.UploadStatus
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.utils.extensions.formatForFile
import timber.log.Timber
import java.util.LinkedHashMap
import java.util.Optional
import java.util.UUID

class IssueStore {

    /**
     * Get confirmed issue by service and code
     *
     * @param service The service to get the issue from
     * @param code The code of the issue to get
     */
    operator fun get(service: String?, code: IssueCode): Optional<Issue> {
        // The lookup is narrowed by code name, but the result is still a map, so the entry for
        // code is read from it below. A null result is treated as an empty map, and a null service
        // throws at service!!.
        val issueMap: MutableMap<IssueCode, Issue> = DatabaseHelper.getDbInstance()
            .retrieveIssue(service!!, code.name) ?: mutableMapOf()

        if (issueMap.isEmpty()) {
            Timber.tag(TAG).d("No issues found for service '%s'", service)
            return Optional.empty()
        }

        val issue = issueMap[code]
        if (issue == null) {
            Timber.tag(TAG).d("No issue found for service '%s' and code '%s'", service, code)
            return Optional.empty()
        }

        Timber.tag(TAG)
            .d("Found issue %s for service '%s' and code '%s'", issue.issueUid, service, code)
        return Optional.of(issue)
    }

    /**
     * Removes and returns all issues for the given service and codes
     *
     * @param service The service to remove issues from
     * @param codes The codes of the issues to remove
     */
    fun removeAll(service: String?, codes: Collection<IssueCode>): List<Issue> {

        val issueMap: MutableMap<IssueCode, Issue> = DatabaseHelper.getDbInstance()
            .retrieveIssue(service!!) ?: mutableMapOf()

        if (issueMap.isEmpty()) {
            Timber.tag(TAG).d("No issues found for service '%s'", service)
            return emptyList()
        }

        val removedIssues: MutableList<Issue> = ArrayList()

        for (code in codes) {
            // Removing from the local map first means a code listed twice is deleted only once,
            // because the second remove returns null.
            val removedIssue = issueMap.remove(code)
            if (removedIssue != null) {
                Timber.tag(TAG)
                    .d("Removed issue %s for service '%s' and code '%s'", removedIssue.issueUid, service, code)
                removedIssues.add(removedIssue)
                // The row is deleted by the removed issue's own code name, with one delete for
                // each matched code.
                DatabaseHelper.getDbInstance()
                    .deleteIssue(service, removedIssue.code.name)
            }
        }

        // Once no codes remain for the service, its whole entry is deleted too. For example, a
        // service holding A and B, with codes [A, B], gets both per-code deletes plus this one.
        if (issueMap.isEmpty()) {
            DatabaseHelper.getDbInstance().deleteIssue(service)
        }

        Timber.tag(TAG).d("Removed %d issues for service '%s'", removedIssues.size, service)
        return removedIssues
    }

    /**
     * Put a confirmed issue into the registry and return existing issue if present
     *
     * @param issue The issue to store
     */
    fun put(issue: Issue): Optional<Issue> {
        // Throws IllegalArgumentException unless the issue has a service and CONFIRMED status.
        require(!(issue.service == null || issue.status != Issue.Status.CONFIRMED)) { "Can only store confirmed issues" }

        val issueMap: MutableMap<IssueCode, Issue> = DatabaseHelper.getDbInstance()
            .retrieveIssue(issue.service, issue.code.name) ?: mutableMapOf()

        return if (!issueMap.isEmpty()) {
            // Replaces whatever was stored under this code, and the return value tells a
            // replacement apart from an insertion.
            val existingIssue = issueMap.put(issue.code, issue)
            if (existingIssue != null) {
                if (existingIssue.issueUid != issue.issueUid) {
                    Timber.tag(TAG)
                        .w(
                            "Existing issue %s replaced with %s for service '%s' and code '%s'",
                            existingIssue.issueUid,
                            issue.issueUid,
                            issue.service,
                            issue.code
                        )
                }

                // The whole map is written back and marked NOT_UPLOADED, and the replaced issue is
                // returned to the caller.
                DatabaseHelper.getDbInstance().updateIssue(
                    issue.service,
                    issueMap,
                    issue.code.name,
                    UploadStatus.NOT_UPLOADED
                )

                return Optional.of(existingIssue)
            } else {

                DatabaseHelper.getDbInstance().updateIssue(
                    issue.service,
                    issueMap,
                    issue.code.name,
                    UploadStatus.NOT_UPLOADED
                )
                Optional.empty()
            }
        } else {

            // Nothing is stored yet, so a new single-entry map is created and saved instead of
            // updated.
            val issueMap: MutableMap<IssueCode, Issue> = LinkedHashMap()

            issueMap.put(issue.code, issue)

            if (!issueMap.isEmpty()) {
                DatabaseHelper.getDbInstance().saveIssue(
                    issue.service,
                    issueMap,
                    issue.code.name,
                    UploadStatus.NOT_UPLOADED
                )
            }

            Optional.empty()
        }
    }

    fun saveFailedPcapIssue(issueUid: UUID, fileName: String) {
        // The name goes through formatForFile here and in the lookup and delete below, so callers
        // can pass the same raw name to all three.
        DatabaseHelper.getDbInstance().saveFailedPcapIssues(issueUid, fileName.formatForFile())
    }

    fun retrieveFailedPcapIssues(): Map<UUID, String> {
        return DatabaseHelper.getDbInstance().retrieveFailedPcapIssues()
    }

    fun retrievePcapIssue(fileName: String): String? {
        return DatabaseHelper.getDbInstance().retrievePcapIssue(fileName.formatForFile())
    }

    fun deleteFailedPcapIssue(fileName: String) {
        DatabaseHelper.getDbInstance().deleteFailedPcapIssue(fileName.formatForFile())
    }

    companion object {
        private const val TAG = "IssueStore"
    }
}
