/*
 * Drives the version card from a ViewData flow. Loading shows a grey dot, a current version a
 * green one, and any other case a red one, each with a matching subtitle.
 */
package com.example.zebrapoc

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView

import com.cyletra.cape_sdk.utils.extensions.isLessOrEqualTo
import com.example.zebrapoc.utils.ViewData
import com.example.zebrapoc.utils.appVersionCode

import kotlinx.coroutines.flow.FlowCollector

/**
 * NewApi lint checks are suppressed for the whole class, so lint will not flag calls that need a
 * newer API level.
 */
@SuppressLint("NewApi")
class VersionCardCollector(private val statusImg: ImageView, private val activity: MainActivity, private val subTitle: TextView) : FlowCollector<ViewData<Any>> {
    /**
     * Only an Int passing isLessOrEqualTo(appVersionCode) counts as up to date. A non-Int Data
     * value shows not up to date.
     */
    override suspend fun emit(value: ViewData<Any>) {
        // Loading gets the same grey dot and loading text as the status card.
        if (value is ViewData.Loading) {
            statusImg.setImageResource(activity.greyDot)
            subTitle.text = activity.getString(R.string.loading)
        } else if (value is ViewData.Data) {
            // Verify if the version is up to date
            if (value.value is Int && value.value.isLessOrEqualTo(appVersionCode)) {
                // The Int check smart-casts the value so isLessOrEqualTo can compare it with
                // appVersionCode.
                subTitle.text = activity.getString(R.string.up_to_date)
                statusImg.setImageResource(activity.greenDot)
            } else {
                statusImg.setImageResource(activity.redDot)
                subTitle.text = activity.getString(R.string.not_up_to_date)
            }
        } else {
            // Any state other than Loading or Data is shown as not up to date.
            statusImg.setImageResource(activity.redDot)
            subTitle.text = activity.getString(R.string.not_up_to_date)
        }
    }
}
