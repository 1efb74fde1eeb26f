package com.cyletra.cape_sdk.wfw

/**
 * Exception thrown when there's an error while accessing WFW services
 * @param message the message describing the exception
 */
class WorryFreeWifiException(message: String) : RuntimeException(message)
