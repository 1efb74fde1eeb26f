/*
 * Builds compact timestamp strings. formatInstant renders a given instant in the device's default
 * zone, while currentUtcDate and currentUtcDateTime format the present moment in UTC, so the same
 * moment can give different strings.
 */
package com.cyletra.cape_sdk.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

const val DATE_FORMAT = "yyyMMdd"
/**
 * Fixed width with the largest unit first, so for four-digit years, strings in one zone sort in
 * time order.
 */
const val DATE_TIME_FORMAT = "yyyyMMdd_HHmmss"

fun formatInstant(instant: Instant): String =
    DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)
        .withZone(ZoneId.systemDefault())
        .format(instant)

fun currentUtcDate(): String {
    val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    return dateFormat.format(Date())
}

fun currentUtcDateTime(): String {
    val dateFormat = SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault())
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    return dateFormat.format(Date())
}
