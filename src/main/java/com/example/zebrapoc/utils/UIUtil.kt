/*
 * Helpers that build and style Android views and dialogs from an Activity or Context: a
 * dp-to-pixel conversion, a stroke recolor on a layered background, a one-button info dialog, two
 * full-screen accept/decline dialogs and a label with a bold name. The helpers keep no state
 * between calls. Dialogs inflate layout resources and look up view ids by name, so those layouts
 * must contain them. customizeBackGround relies on dpToPixel for its stroke width.
 */
package com.example.zebrapoc.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.bold
import com.example.zebrapoc.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

object UIUtil {

        /**
         * Scales by screen density relative to the 160 dpi baseline, then truncates: 1.5 dp at 240
         * dpi gives 1.5 × 1.5 = 2.25, which is returned as 2.
         */
        fun dpToPixel(dp: Float, context: Context): Int {
            val metrics = context.resources.displayMetrics
            return (dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
        }

        fun customizeBackGround(color : Int, view: View, context: Context){
            // The view's background must be a LayerDrawable with a GradientDrawable layer whose id
            // is cl_background; otherwise one of the casts fails.
            val background = view.background as LayerDrawable
            val gradientDrawable =
                background.findDrawableByLayerId(R.id.cl_background) as GradientDrawable
            // Only the stroke changes: it is 1 dp wide after conversion, and color is a color int,
            // not a resource id.
            gradientDrawable.setStroke(dpToPixel(1f,context), color)
        }
        /**
         * Shows a cancelable dialog built from custom_dialog, with a title, text, image and one
         * button. onBtnClick runs only when that button is pressed, not when the dialog is
         * cancelled.
         */
        fun customDialog(
            dialogTitle: String,
            description: String,
            descriptionImg: Int,
            okBtnText: String?,
            context: Activity,
            onBtnClick: (() -> Unit)?

        ) {

            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            // A transparent window background means only the layout's own background is drawn
            // around the content.
            dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
            dialog.setContentView(R.layout.custom_dialog)
            val tvTitle = dialog.findViewById(R.id.tvTitle) as TextView
            val tvDescription = dialog.findViewById(R.id.tvDescription) as TextView
            val imgDescription = dialog.findViewById(R.id.imgDescription) as ImageView
            val btnOk = dialog.findViewById(R.id.btnOk) as Button


            // A null label keeps the text that the layout defines for the button.
            if (okBtnText != null) {
                btnOk.text = okBtnText
            }
            btnOk.visibility = View.VISIBLE
            tvTitle.text = dialogTitle
            tvDescription.text = description
            imgDescription.setImageResource(descriptionImg)

            // The callback runs before dismiss, so it executes while the dialog is still showing.
            btnOk.setOnClickListener {
                onBtnClick?.invoke()
                dialog.dismiss()
            }
            dialog.show()
        }

        /**
         * Accept and decline each dismiss the dialog first and then call their callback; closing
         * the dialog without either button calls neither.
         */
        fun showPermissionsRationale(
            context: Activity,
            onAcceptClick: () -> Unit,
            onDeclineClick: (() -> Unit)?
        ) {
            val materialDialogBuilder = MaterialAlertDialogBuilder(context, R.style.PermissionsAlertDialog)
                .setBackgroundInsetBottom(context.resources.getDimension(R.dimen.permissions_dialog_bottom_margin).toInt()) // bottom margin on the dialog
            val dialog = materialDialogBuilder.create()
            val view = context.layoutInflater.inflate(R.layout.permissions_alert_dialog, null)
            val message = view.findViewById<MaterialTextView>(R.id.tvDisclosure)
            // Makes links inside the disclosure text clickable.
            message.movementMethod = LinkMovementMethod.getInstance()
            dialog.setView(view)

            view.findViewById<MaterialButton>(R.id.btnDecline).setOnClickListener {
                dialog.dismiss()
                onDeclineClick?.invoke()
            }
            view.findViewById<MaterialButton>(R.id.btnAccept).setOnClickListener {
                dialog.dismiss()
                onAcceptClick()
            }

            dialog.show()
            // Copying the current attributes keeps every other window setting, so only the width
            // and height change to fill the screen.
            val windowAttributes = WindowManager.LayoutParams()
            windowAttributes.copyFrom(dialog.window!!.attributes)
            windowAttributes.width = WindowManager.LayoutParams.MATCH_PARENT
            windowAttributes.height = WindowManager.LayoutParams.MATCH_PARENT

            dialog.window!!.attributes = windowAttributes

        }
        /**
         * Follows the same flow as showPermissionsRationale, but uses the file_permission_dialog
         * layout and adds no link handling.
         */
        fun showFilePermissionRationale(
            context: Activity,
            onAcceptClick: () -> Unit,
            onDeclineClick: (() -> Unit)?
        ) {
            val materialDialogBuilder = MaterialAlertDialogBuilder(context, R.style.PermissionsAlertDialog)
                .setBackgroundInsetBottom(context.resources.getDimension(R.dimen.permissions_dialog_bottom_margin).toInt()) // bottom margin on the dialog
            val dialog = materialDialogBuilder.create()
            val view = context.layoutInflater.inflate(R.layout.file_permission_dialog, null)
            dialog.setView(view)

            view.findViewById<MaterialButton>(R.id.btnDecline).setOnClickListener {
                dialog.dismiss()
                onDeclineClick?.invoke()
            }
            view.findViewById<MaterialButton>(R.id.btnAccept).setOnClickListener {
                dialog.dismiss()
                onAcceptClick()
            }

            dialog.show()
            val windowAttributes = WindowManager.LayoutParams()
            windowAttributes.copyFrom(dialog.window!!.attributes)
            windowAttributes.width = WindowManager.LayoutParams.MATCH_PARENT
            windowAttributes.height = WindowManager.LayoutParams.MATCH_PARENT

            dialog.window!!.attributes = windowAttributes

        }

        /**
         * Appends a TextView that reads the dashboard_name string, a space and then customerName
         * in bold. It returns the same layout it was given.
         */
        fun createSpannableText(context: Activity, customerName : String , customLayout : LinearLayout) : LinearLayout{
            val spannable = SpannableStringBuilder()
                .append(context.getString(R.string.dashboard_name))
                .append(" ")
                .bold { append(customerName) }
            val textView = TextView(context)
            textView.text = spannable
            textView.setTextColor(ContextCompat.getColor(context,R.color.grey_text_color))
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // width
                LinearLayout.LayoutParams.WRAP_CONTENT // height
            )
            // Every call adds one more TextView and leaves earlier children in place.
            customLayout.addView(textView)
            return customLayout
        }

}
