package com.cyletra.cape_sdk.utils.extensions

/**
 * Returns false if the Boolean is null, otherwise the value of the Boolean.
 */
fun Boolean?.orFalse(): Boolean = this ?: false

/**
 * Returns true if the Boolean is null, otherwise the value of the Boolean.
 */
fun Boolean?.orTrue(): Boolean = this ?: true
