/*
 * Checks a username and password with the gateway and reports the outcome to a subclass. validate
 * shows a non-cancelable progress dialog, then calls validateUser on a background thread. That
 * thread always posts one Message to resultRetrievedHandler, tagged Statics.ERROR or SUCCESS in
 * arg1 and carrying the XmlResult or the caught Exception in obj. The handler dismisses the
 * dialog, then alerts, calls onError, or calls onValidateUserSuccess.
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
 * Call the API to validate a username and password.
 */
abstract class ValidateLogin(val activity: Activity) {
    private val prefs: SharedPreferences = Statics.getPrefs(activity)
    private val log: Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * Assigned by validate before the thread starts and dismissed by the handler.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Runs on the looper of the thread that created this object; dialog work is skipped if the
     * activity is already destroyed.
     */
    private val resultRetrievedHandler = Handler { msg ->
        log.debug("userCreated handleMessage...")
        if (!activity.isDestroyed) {
            progressDialog?.dismiss()
        } else {
            log.warn("activity is destroyed!")
        }

        if (msg.arg1 == Statics.ERROR) {
            // Exceptions, such as network failures, go to an alert rather than to onError, so
            // subclasses only see gateway error results.
            if (msg.obj is Exception) {
                val e = msg.obj as Exception
                if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity, "", e.message,
                        activity.getString(R.string.misc_ok)).show()
            } else {
                onError(msg.obj as XmlResult)
            }
        } else {
            // The success result is not passed on; reaching this branch is the whole signal.
            onValidateUserSuccess()
        }

        return@Handler true
    }

    fun validate(username: String, password: String) {
        progressDialog = ProgressDialog.show(activity,
                "",
                activity.getString(R.string.progress_register_action), true, false)

        // The finally block posts the message on every path, including a thrown exception.
        Thread {
            val msg = Message()
            try {
                log.debug("calling validateUser...")
                val result = GatewayClientFactory.gwClientFromPrefs(prefs).validateUser(username, password)
                log.debug("calling validateUser...done")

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

    abstract fun onValidateUserSuccess()
}
