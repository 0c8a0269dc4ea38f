/*
 * Writes MDM-supplied API key, gateway host and port, and user into shared preferences. If gateway
 * details are stored, it then retrieves the server config and, with MDM SSO enabled, either
 * revalidates the stored user or resets the login. Implementers supply only getActivity; the
 * instance applySettings forwards to the companion version with that activity as context.
 * Server-config-changed events are posted to the main looper, so listeners run on the main thread.
 * An event fires when the user changed, and again whenever the login is reset.
 */
package com.fendabex.peltevex.mdm

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler

import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.event.EventHandler
import com.fendabex.peltevex.util.AlertHelper
import com.fendabex.peltevex.util.ServerConfigRetriever
import com.fendabex.peltevex.util.Statics
import com.fendabex.peltevex.util.ValidateUsername

import org.slf4j.Logger
import org.slf4j.LoggerFactory

interface IAppConfigApply {

    companion object {

        val log: Logger = LoggerFactory.getLogger("IAppConfigApply")

        /**
         * Only non-null fields are written, so missing values leave existing preferences
         * untouched. Null settings are logged and then throw NullPointerException.
         */
        fun applySettings(context: Context, settings: MdmSettings?) {
            if (settings == null) {
                log.warn("Empty settings supplied!")
            }

            val prefs = Statics.getPrefs(context)
            val editor = prefs.edit()
            var changed = false

            settings ?: throw NullPointerException()

            if (settings.apiKey != null) {
                log.debug("Have '${MdmConstants.GW_API_KEY}' key = hidden")
                editor.putString(Statics.PREFS_APIKEY, settings.apiKey)
                editor.apply()
            }

            // The pair's first element is stored as the host and its second as the port.
            if (settings.gateway != null) {
                log.debug("Have '${MdmConstants.GW_HOST_KEY}' key = ${settings.gateway?.first}")
                editor.putString(Statics.PREFS_GATEWAY_HOST, settings.gateway?.first)
                log.debug("Have '${MdmConstants.GW_PORT_KEY}' key = ${settings.gateway?.second}")
                editor.putInt(Statics.PREFS_GATEWAY_PORT, settings.gateway?.second!!)
            }
            if (settings.user != null) {
                log.debug("Have '${MdmConstants.GW_USER_KEY}' key = ${settings.user}")
                editor.putString(Statics.PREFS_USERNAME, settings.user)
                // Only a new user marks the config as changed. An API key or gateway alone fires
                // an event only if the later login check resets the login.
                changed = true
            }

            log.debug("Applying new gateway settings...")
            editor.apply()
            editor.commit()
            log.debug("Applying new gateway settings...done")

            // Check if saved login credentials are correct for changed gateway config
            loadConfigAndCheckUserValidation(prefs, context)

            if (changed) {
                fireServerConfigChanged(context)
            }
        }

        internal fun fireServerConfigChanged(context: Context) {

            log.debug("Fire config changed event.")

            // Posting to the main looper runs listeners on the main thread whichever thread
            // applied the settings.
            Handler(context.mainLooper).post {
                EventHandler.get().fireServerConfigChanged()
            }
        }

        private fun loadConfigAndCheckUserValidation(prefs: SharedPreferences, context: Context) {
            // Without gateway details, nothing is retrieved and the stored login is left as it is.
            if (Statics.hasGatewayDetails(prefs)) {
                object : ServerConfigRetriever(context) {

                    override fun onServerConfigRetrieved() {
                        log.debug("Server config retrieved!")
                        // With SSO disabled, the retrieved config triggers no login check.
                        if (Settings.get().isMdmSsoEnabled) {
                            if (Statics.hasValidRegistration(prefs)) {
                                log.debug("Username available. Authenticating...")

                                val v = object : ValidateUsername(context, prefs) {

                                    override fun onValidateUsernameSuccess() {
                                        log.debug("Authentication OK.")
                                    }

                                    override fun onError(result: XmlResult) {
                                        log.error("Error on validating user!")
                                        // A failed validation clears the login and notifies
                                        // listeners, so the app no longer relies on the rejected
                                        // credentials.
                                        Statics.resetLogin(prefs)

                                        fireServerConfigChanged(context)
                                    }
                                }

                                v.validate(Statics.getPrefsUsername(prefs))
                            } else {
                                log.debug("No username supplied by MDM, resetting login.")
                                Statics.resetLogin(prefs)

                                fireServerConfigChanged(context)
                            }
                        }
                    }

                    override fun onError(errMsg: String) {
                        // The error dialog can only be shown from an Activity; for any other
                        // context the message is dropped.
                        if (context is Activity) {
                            context.runOnUiThread {
                                AlertHelper.newAlertDialog(
                                    context,
                                    "",
                                    errMsg,
                                    context.getString(R.string.misc_ok)
                                ).show()
                            }

                        }
                    }
                }.retrieve()
            }
        }
    }

    /**
     * This lets implementers apply settings without passing a context.
     */
    fun applySettings(settings: MdmSettings?) {
        applySettings(getActivity(), settings)
    }

    /**
     * The returned activity serves as the context for preferences, event posting and error
     * dialogs.
     */
    fun getActivity(): Activity
}
