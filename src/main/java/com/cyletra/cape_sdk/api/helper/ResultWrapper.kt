package com.cyletra.cape_sdk.api.helper

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/**
 * Outcome of a gateway call. A Success is also a GenericSuccess, for callers that only ask
 * whether the call succeeded.
 */
sealed class ResultWrapper<out T> {
    open class GenericSuccess<out T> : ResultWrapper<T>()
    class Success<out T>(val value: T) : GenericSuccess<T>()
    class GenericError(val code: Int? = null, val error: String? = null) : ResultWrapper<Nothing>()
    object NetworkError : ResultWrapper<Nothing>()
}

/**
 * Runs the call on the dispatcher. An HTTP error status, whether thrown by Retrofit or held by
 * a returned Response, becomes a GenericError; an I/O failure a NetworkError.
 */
suspend fun <T> safeApiCall(dispatcher: CoroutineDispatcher, apiCall: suspend () -> T): ResultWrapper<T> =
    withContext(dispatcher) {
        try {
            val value = apiCall()
            if (value is Response<*> && !value.isSuccessful) {
                ResultWrapper.GenericError(value.code(), value.errorBody()?.string())
            } else {
                ResultWrapper.Success(value)
            }
        } catch (e: HttpException) {
            ResultWrapper.GenericError(e.code(), e.response()?.errorBody()?.string())
        } catch (e: IOException) {
            ResultWrapper.NetworkError
        }
    }
