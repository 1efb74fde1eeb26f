package com.cyletra.cape_sdk.api.manager

import com.cyletra.cape_sdk.repositories.ApiRepository

/**
 * The gateway calls, each wrapped in ResultWrapper: the repository's, which SdkApiManager makes and
 * CapeSdkApiRepository hands on.
 */
typealias ApiManager = ApiRepository
