/*
 * Shows a one-button alert when the stored preferences lack gateway details, choosing the message
 * by whether the server configuration enables quick IDs. When the details are present nothing is
 * shown. If reading the configuration throws XmlResultParseException, an internal-error alert is
 * shown instead. Callers pass the activity that hosts the dialog and the preferences to check.
 */
package com.fendabex.peltevex.fragment.main

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.util.AlertHelper
import com.fendabex.peltevex.util.Statics

class SettingsFragmentHelper {
    companion object {
        fun showSettingsMissingMessage(activity: Activity, prefs: SharedPreferences) {

            // The if governs the whole try block, so neither the configuration lookup nor any
            // dialog happens once gateway details exist.
            if (!Statics.hasGatewayDetails(prefs))
            try {

                // This lookup is what the catch below guards; its quick-ID flag only picks which
                // message text is shown.
                if (Settings.get().serverConfig.isMobileShowQuickId) {
                    AlertHelper.newAlertDialog(activity,
                        "",
                        activity.getString(R.string.info_txt_NoGW),
                        activity.getString(R.string.misc_ok),
                        DialogInterface.OnClickListener { _, _ ->

                        }).show()
                } else {
                    AlertHelper.newAlertDialog(activity,
                        "",
                        activity.getString(R.string.info_txt_NoGW_NoQuickId),
                        activity.getString(R.string.misc_ok),
                        DialogInterface.OnClickListener { _, _ ->

                        }).show()
                }
            } catch (xmlpe: XmlResultParseException) {
                AlertHelper.newAlertDialog(activity,
                    "",
                    activity.getString(R.string.alert_internal_error),
                    activity.getString(R.string.misc_ok),
                    DialogInterface.OnClickListener { _, _ ->

                    }).show()

            }
        }
    }
}
