package com.cyletra.cape_sdk.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

object DateUtils {

    /**
     * Method to parse date and time and return the instant of that time
     */
    fun convertZebraTimeToInstant(
        eventDate: String,
        timeStamp: String
    ): Instant {
        val formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        // The timestamp needs at least nine characters: the character at index 8 is dropped and
        // the rest becomes the three-digit fraction, e.g. "12:34:56:789" becomes "12:34:56.789".
        val dateString = eventDate.replace("_", "-") +
                " ${timeStamp.substring(0, 8)}.${timeStamp.substring(9, timeStamp.length)}"
        // Uses the offset in effect on the event date, so events across a daylight-saving change
        // keep their time.
        return LocalDateTime.parse(dateString, formatter).atZone(
            ZoneId.systemDefault()
        ).toInstant()
    }

    /**
     * Method calculating the time difference between now and any given time in epoch
     * @return a pair object representing a boolean and a long value. The boolean will give an
     * indication on whether the difference is less than one hour, the
     * long value will give the actual number of minutes if the boolean is true and number of hours
     * otherwise
     */
    fun calculateLastSync(lastSyncTime: Long): Pair<Boolean, Long> {
        val lastTime = Instant.ofEpochMilli(lastSyncTime)
        val now = Instant.now()

        // Calculate the difference in minutes
        val minutes = Duration.between(lastTime, now).toMinutes()
        // Both values truncate toward zero, e.g. 90 minutes ago gives (false, 1); a future
        // lastSyncTime gives negative minutes, which count as under an hour.
        val hours = Duration.between(lastTime, now).toHours()
        val isLessThanAnHour = minutes < 60
        return if (isLessThanAnHour) Pair(true, minutes) else Pair(false, hours)
    }

    fun currentTimeFormatted(): String {
        val dateFormat = "yyyy-MM-dd HH:mm:ss.SSS"
        val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
        return sdf.format(Calendar.getInstance().time)
    }
}
