/*
 * Manages one process-wide partial wake lock, created on the first acquire and held for at most
 * ten minutes per acquire. The lock is made non-reference-counted, so repeated acquires do not
 * stack and one release frees it. The acquired flag together with isHeld decides whether to
 * acquire again.
 */
package com.cyletra.cape_sdk

import android.content.Context
import android.os.PowerManager
import com.cyletra.cape_sdk.utils.Utils
import timber.log.Timber

object WakeLockManager {
    /**
     * 10 × 60 × 1000 = 600000 milliseconds, which is ten minutes.
     */
    private const val wakeLockTimeOut : Long = 10 * 60 * 1000
    private var wakeLock: PowerManager.WakeLock? = null
    private var isWakeLockAcquired: Boolean = false
    // Function to acquire wake lock
    fun acquireWakeLock(context: Context) {
        if (wakeLock == null)
            wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.run {
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CapeSDK:WakeLockManager")
            }
        // A lock that timed out is no longer held, so it is acquired again.
        if (!isWakeLockAcquired || wakeLock?.isHeld == false) {
            Utils.showToastForDebug(context, "Acquiring WakeLock")
            wakeLock?.acquire(wakeLockTimeOut)
            wakeLock?.setReferenceCounted(false)
            isWakeLockAcquired = true
        }
    }

    // Function to release wake lock
    fun releaseWakeLock(context: Context) {
        // The PowerManager is only used as a null gate here; the release goes through the stored
        // lock.
        val powerManager: PowerManager? = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        powerManager?.let {
            // A lock that has already timed out is not held, so it is skipped and the flag stays
            // true; acquireWakeLock's isHeld check then takes the lock again.
            if (wakeLock?.isHeld == true) {
                try {
                    Utils.showToastForDebug(context, "Releasing WakeLock")
                    wakeLock?.release()
                    isWakeLockAcquired = false
                } catch (e: Exception) {
                    Timber.e("error releasing wakeLock: ${e}")
                }
            }
        }
    }
}
