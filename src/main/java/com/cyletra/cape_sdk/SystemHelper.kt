/*
 * Reads battery state from the sticky battery-changed broadcast and power state from PowerManager,
 * mapping platform constants onto the SDK's enum strings. Each battery getter fetches a fresh
 * intent, so the values reflect the last broadcast at call time. A missing intent or extra becomes
 * -1, which falls into the UNKNOWN or NONE branch. A single instance is shared through the
 * companion: initialize creates it, and getInstance returns null until then.
 */
package com.cyletra.cape_sdk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import com.cyletra.cape_sdk.enums.BatteryChargingMethod
import com.cyletra.cape_sdk.enums.BatteryHealth
import com.cyletra.cape_sdk.enums.BatteryStatus

class SystemHelper(private val context: Context) {

    private fun getStatusIntent(): Intent? {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // With a null receiver, registerReceiver registers nothing and only returns the last
        // sticky battery intent, so there is nothing to unregister.
        return context.registerReceiver(null, ifilter)
    }

    fun getBatteryStatus(): String {
        val batteryStatus: Int = getStatusIntent()?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return when (batteryStatus) {
            BatteryManager.BATTERY_STATUS_CHARGING  -> BatteryStatus.CHARGING.status
            BatteryManager.BATTERY_STATUS_DISCHARGING -> BatteryStatus.DISCHARGING.status
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BatteryStatus.NOT_CHARGING.status
            BatteryManager.BATTERY_STATUS_FULL -> BatteryStatus.FULL.status
            else -> BatteryStatus.UNKNOWN.status
        }
    }

    fun getChargingMethod(): String {
        // Only AC and USB are mapped; wireless charging and unplugged both fall to NONE.
        val chargingMethod: Int = getStatusIntent()?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        return when (chargingMethod) {
            BatteryManager.BATTERY_PLUGGED_AC -> BatteryChargingMethod.AC.chargingMethod
            BatteryManager.BATTERY_PLUGGED_USB -> BatteryChargingMethod.USB.chargingMethod
            else -> BatteryChargingMethod.NONE.chargingMethod
        }
    }

    fun getChargePercentage(): Float? {
        val intent = getStatusIntent() ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The level is relative to scale, so level 3 with scale 4 gives 300 / 4 = 75.0 percent.
        return (level * 100).toFloat() / scale
    }

    fun getBatteryTemperature(): Float {
        val tempInt = getStatusIntent()?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
        // The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
        return (tempInt.toFloat() / 10)
    }

    fun getBatteryHealth(): String {
        val batteryHealth = getStatusIntent()?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1
        return when (batteryHealth) {
            BatteryManager.BATTERY_HEALTH_COLD -> BatteryHealth.COLD.health
            BatteryManager.BATTERY_HEALTH_DEAD -> BatteryHealth.DEAD.health
            BatteryManager.BATTERY_HEALTH_GOOD -> BatteryHealth.GOOD.health
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> BatteryHealth.OVERHEAT.health
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> BatteryHealth.UNSPECIFIED_FAILURE.health
            else -> BatteryHealth.UNKNOWN.health
        }
    }

    /**
     * Takes a snapshot of the screen, doze and battery-saver flags at call time; nothing is
     * cached.
     */
    fun getAndroidContext(): com.cyletra.cape_sdk.models.Context.AndroidFields {
        val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val interactive = powerManager.isInteractive // screen on
        val deviceIdleMode = powerManager.isDeviceIdleMode // doze mode
        val powerSaveMode = powerManager.isPowerSaveMode // battery saver
        return com.cyletra.cape_sdk.models.Context.AndroidFields(isDeviceIdleMode = deviceIdleMode,
            isInteractive = interactive, isPowerSaveMode = powerSaveMode)
    }

    companion object {

        @Volatile
        private var instance: SystemHelper? = null

        @JvmStatic
        fun initialize(context: Context): SystemHelper {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // The context passed to later calls is ignored, and the instance keeps the first one.
            return instance ?: synchronized(this) {
                // looks like the instance has not been created yet
                if (instance == null) {
                    // we save a new instance as (@link instance)
                    instance = SystemHelper(context)
                }
                // regardless if it was created or not, return the (@link instance)
                instance!!
            }
        }

        /**
         * Returns null until initialize has run at least once.
         */
        fun getInstance(): SystemHelper? {
            return instance

        }
    }
}
