/*
 * On app start, after super.onCreate, initialises the CapeSDK date-time library and then starts
 * the WfwService instance.
 */
package com.example.zebrapoc

import android.app.Application

import com.cyletra.cape_sdk.CapeSDK
import com.cyletra.cape_sdk.wfw.WfwService

open class CapeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CapeSDK.getInstance(this).initializeAndroidDateTimeLibrary()

        WfwService.getInstance(this).startWfwService()
    }
}
