/*
 * A sealed state type a screen can render: loading, a value, empty, or an optional error message.
 * Being covariant, a ViewData of a subtype can be used where a ViewData of its supertype is
 * expected.
 */
package com.example.zebrapoc.utils

sealed class ViewData<out T> {

    data class Loading<T>(
        val isLoading: Boolean = true
    ) : ViewData<T>()

    data class Data<T>(
        val value: T
    ) : ViewData<T>()

    data class Empty<T>(
        val emptyState: Boolean = true
    ) : ViewData<T>()

    data class Error<T>(
        val throwable: String?
    ) : ViewData<T>()
}
