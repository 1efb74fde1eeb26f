/*
 * Loading shows a grey dot with loading text. A Data holding Boolean true shows a green dot with
 * connected. Everything else, including false, non-Boolean data and any other ViewData state,
 * shows a red dot with not connected.
 */
package com.example.zebrapoc

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView

import com.example.zebrapoc.utils.ViewData

import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the status image and subtitle from a ViewData flow
 */
@SuppressLint("NewApi")
class StatusViewCollector(private val statusImg: ImageView, private val activity: MainActivity, private val subTitle: TextView) : FlowCollector<ViewData<Any>> {
    /**
     * This sets view properties, so the flow must be collected on the main thread.
     */
    override suspend fun emit(value: ViewData<Any>) {
        if (value is ViewData.Loading) {
            statusImg.setImageResource(activity.greyDot)
            subTitle.text = activity.getString(R.string.loading)
        } else if (value is ViewData.Data) {
            // The type check lets the value compare to true; a Data of false, a number or a String
            // goes red.
            if (value.value is Boolean && value.value == true) {
                statusImg.setImageResource(activity.greenDot)
                subTitle.text = activity.getString(R.string.connected)
            } else {
                statusImg.setImageResource(activity.redDot)
                subTitle.text = activity.getString(R.string.not_connected)
            }
        } else {
            // Any state other than Loading or Data is shown as not connected.
            statusImg.setImageResource(activity.redDot)
            subTitle.text = activity.getString(R.string.not_connected)
        }
    }
}
