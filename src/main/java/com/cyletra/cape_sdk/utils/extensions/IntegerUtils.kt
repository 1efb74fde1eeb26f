package com.cyletra.cape_sdk.utils.extensions

/**
 * Extension function on [Int] to check if it is less than or equal to [value].
 * @param value The value to compare against.
 * @return A Boolean indicating whether the integer is less than or equal to the specified value.
 */
fun Int.isLessOrEqualTo(value: Int) = this <= value
