/*
 * Callback contract for a ping run, receiving either the failure or the final result.
 */
package com.cyletra.cape_sdk.callbacks

import com.cyletra.cape_sdk.models.ping.PingResult

interface PingListener {
  fun onError(exception: Exception)
  fun onFinished(result: PingResult)
}
