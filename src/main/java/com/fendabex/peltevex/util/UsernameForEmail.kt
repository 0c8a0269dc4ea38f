/*
 * Asks the gateway which username belongs to an email address and hands it to a subclass. validate
 * shows a blocking progress dialog, then runs usernameForEmail on a new thread. That thread posts
 * one Message to resultRetrievedHandler, whose arg1 holds Statics.ERROR or SUCCESS and whose obj
 * holds either the XmlResult or a thrown Exception. The handler dismisses the dialog and then
 * shows an alert, calls onError, or calls onUsernameReceived.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.fendabex.peltevex.R
import com.fendabex.peltevex.factory.GatewayClientFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Uses the API to validate that the given email is valid, and used for a
 * particular username.
 */
abstract class UsernameForEmail(val activity: Activity) {
    private val prefs: SharedPreferences = Statics.getPrefs(activity)
    private val log: Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * Set by validate and dismissed by the handler when the result message arrives.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Built with the looper of the constructing thread, so the callback runs there and can touch
     * the UI; once the activity is destroyed, the dismiss and the alert are skipped.
     */
    private val resultRetrievedHandler = Handler { msg ->
        log.debug("userCreated handleMessage...")
        if (!activity.isDestroyed) {
            progressDialog?.dismiss()
        } else {
            log.warn("activity is destroyed!")
        }

        if (msg.arg1 == Statics.ERROR) {
            // A thrown exception only produces an alert with its message and never reaches
            // onError; only an error XmlResult does.
            if (msg.obj is Exception) {
                val e = msg.obj as Exception
                if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity, "", e.message,
                        activity.getString(R.string.misc_ok)).show()
            } else {
                onError(msg.obj as XmlResult)
            }
        } else {
            val result = msg.obj as XmlResult
            onUsernameReceived(result.resultString)
        }

        return@Handler true
    }

    fun validate(email: String) {
        // Indeterminate and not cancelable, so the user waits until the handler dismisses it.
        progressDialog = ProgressDialog.show(activity,
                "",
                activity.getString(R.string.progress_checking_email), true, false)

        // The gateway call runs off the UI thread; finally sends the message even when the call
        // throws, so the handler always runs.
        Thread {
            val msg = Message()
            try {
                log.debug("calling usernameForEmail...")
                val result = GatewayClientFactory.gwClientFromPrefs(prefs).usernameForEmail(email)
                log.debug("calling usernameForEmail...done")

                if (result.isError) {
                    log.error("Got error from api call: " + result.errorMessage)

                    msg.arg1 = Statics.ERROR
                    msg.obj = result
                } else {
                    log.debug("Api call success.")

                    msg.arg1 = Statics.SUCCESS
                    msg.obj = result
                }
            } catch (e: Exception) {
                log.error(e.message, e)

                msg.arg1 = Statics.ERROR
                msg.obj = e
            } finally {
                resultRetrievedHandler.sendMessage(msg)
            }
        }.start()
    }

    abstract fun onError(result: XmlResult)

    /**
     * Receives the resultString of a successful XmlResult.
     */
    abstract fun onUsernameReceived(username: String)
}
