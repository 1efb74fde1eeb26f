package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.TestResult
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory

/**
 * One shared Gson that writes BaseModel values with a "type" field holding the subtype's simple
 * name and reads them back as TestResult.
 */
object GsonHelper {

    private val baseModelAdapter = RuntimeTypeAdapterFactory
        .of(BaseModel::class.java)
        .registerSubtype(TestResult::class.java)

    val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(baseModelAdapter)
        .create()
}
