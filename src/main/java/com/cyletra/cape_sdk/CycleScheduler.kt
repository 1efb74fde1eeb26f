/*
 * Runs a task repeatedly on one background thread, starting at once and then waiting interval
 * minutes after each run ends. Exceptions are caught, so one failed run does not stop the cycle.
 */
package com.cyletra.cape_sdk

import timber.log.Timber
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class CycleScheduler(private val interval: Int, runnable: Runnable) {

    private val runnable: Runnable
    private val pool: ScheduledExecutorService

    init {
        this.runnable = CatcherTask(runnable)
        this.pool = Executors.newSingleThreadScheduledExecutor()
    }

    fun start() {
        Timber.tag(LOG_TAG).i("Starting scheduled cycle...")
        pool.scheduleWithFixedDelay(runnable, 0, interval.toLong(), TimeUnit.MINUTES)
    }

    /**
     * A scheduled executor cancels all later runs once a task throws, so exceptions are caught
     * here; an Error still escapes and ends the cycle.
     */
    class CatcherTask(private val task: Runnable) : Runnable {

        override fun run() {
            try {
                task.run()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    companion object {

        private const val LOG_TAG = "CYCLE_SCHEDULER"
    }
}
