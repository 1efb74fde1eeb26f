/*
 * Sets up a barcode-scanner profile for this app by sending configuration broadcasts with the
 * ACTION_UXI action. createUXIProfile first asks for the profile to be created. It then sends the
 * same profile bundle three times in UPDATE mode, swapping its PLUGIN_CONFIG between sends: first
 * the barcode plugin, then an intent-output plugin, then a keystroke plugin that is switched off.
 * The two sendDataWedgeIntentWithExtra overloads differ only in the extra they attach: the profile
 * name for creation, or a configuration bundle.
 */
package com.cyletra.cape_sdk.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cyletra.cape_sdk.R

object ScanUtils {

  const val ACTION_UXI = "com.symbol.datawedge.api.ACTION"
  private const val EXTRA_CREATE_PROFILE = "com.symbol.datawedge.api.CREATE_PROFILE"

  private const val EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG"

  private const val PROFILE_NAME = "Aruba UXI"

  fun createUXIProfile(context: Context) {



    // The create request goes out before any configuration, so the later UPDATE broadcasts refer
    // to an existing profile named PROFILE_NAME.
    sendDataWedgeIntentWithExtra(context)

    val profileConfig = Bundle()
    profileConfig.putString("PROFILE_NAME", PROFILE_NAME)
    profileConfig.putString("PROFILE_ENABLED", "true")
    profileConfig.putString("CONFIG_MODE", "UPDATE")

    val barcodeConfig = Bundle()
    barcodeConfig.putString("PLUGIN_NAME", "BARCODE")
    barcodeConfig.putString("RESET_CONFIG", "true")

    val barcodeProps = Bundle()

    barcodeProps.putString("configure_all_scanners", "true")
    barcodeProps.putString("scanner_input_enabled", "true")
    barcodeConfig.putBundle("PARAM_LIST", barcodeProps)
    profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig)
    val appConfig = Bundle()
    appConfig.putString("PACKAGE_NAME", context.packageName)
    // The wildcard activity list ties the profile to every activity of this package; APP_LIST
    // stays in profileConfig, so all three configuration broadcasts carry it.
    appConfig.putStringArray("ACTIVITY_LIST", arrayOf("*"))
    profileConfig.putParcelableArray("APP_LIST", arrayOf(appConfig))

    sendDataWedgeIntentWithExtra(context, profileConfig)

    // profileConfig is reused, so the previous plugin bundle is dropped here and each broadcast
    // carries exactly one plugin configuration.
    profileConfig.remove("PLUGIN_CONFIG")
    //Set plugin config
    val intentPlugin = Bundle()
    intentPlugin.putString("PLUGIN_NAME", "INTENT")
    intentPlugin.putString("RESET_CONFIG", "true")
    val intentProps = Bundle()
    intentProps.putString("intent_output_enabled", "true")
    // The intent action comes from the app's string resources rather than a constant, so changing
    // that resource changes the action scans are delivered with.
    intentProps.putString("intent_action", context.resources.getString(R.string.activity_intent_filter_action))
    intentProps.putString("intent_delivery", "0")
    intentPlugin.putBundle("PARAM_LIST", intentProps)
    profileConfig.putBundle("PLUGIN_CONFIG", intentPlugin)
    sendDataWedgeIntentWithExtra(context, profileConfig)

    profileConfig.remove("PLUGIN_CONFIG")
    val keystroke_output_plugin = Bundle()
    keystroke_output_plugin.putString("PLUGIN_NAME", "KEYSTROKE")
    keystroke_output_plugin.putString("RESET_CONFIG", "true")
    val key_prop = Bundle()
    // Keystroke output is turned off, so scanned data is not typed into focused fields and arrives
    // through the intent output configured above.
    key_prop.putString("keystroke_output_enabled", "false")

    keystroke_output_plugin.putBundle("PARAM_LIST", key_prop)

    profileConfig.putBundle("PLUGIN_CONFIG", keystroke_output_plugin);

    sendDataWedgeIntentWithExtra(context, profileConfig)

  }

  private fun sendDataWedgeIntentWithExtra(context: Context) {

    val dwInterface = Intent()
    dwInterface.action = ACTION_UXI
    dwInterface.putExtra(EXTRA_CREATE_PROFILE, PROFILE_NAME)

    context.sendBroadcast(dwInterface)
  }

  private fun sendDataWedgeIntentWithExtra(
      context: Context,
      extras: Bundle
  ) {
    val dwInterface = Intent()
    dwInterface.action = ACTION_UXI
    dwInterface.putExtra(EXTRA_SET_CONFIG, extras)

    context.sendBroadcast(dwInterface)
  }
}
