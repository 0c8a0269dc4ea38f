/*
 * Asks the gateway whether it accepts a username and reports the outcome to a subclass. It works
 * from any Context plus explicit SharedPreferences. A progress dialog and exception alerts appear
 * only when the context is an Activity. validate calls validateUsername on a background thread,
 * and that thread always posts one Message to resultRetrievedHandler. arg1 is Statics.ERROR or
 * SUCCESS, and obj is the XmlResult or a caught Exception. The handler then calls onError,
 * onValidateUsernameSuccess, or, for exceptions, shows an alert.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.fendabex.peltevex.R
import com.fendabex.peltevex.factory.GatewayClientFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Not to be confused with UsernameForEmail.  This just validates that
 * the server accepts the given username.
 */
abstract class ValidateUsername(val context: Context, val prefs: SharedPreferences) {
    private val log: Logger = LoggerFactory.getLogger(this.javaClass)
    private var progressDialog: ProgressDialog? = null

    // progress dialog and alerts are only shown when the context is an Activity
    private val isActivity = context is Activity
    /**
     * Null when the context is not an Activity; the !! uses below are reached only after
     * isActivity is checked.
     */
    protected val activity = context as? Activity

    /**
     * Callback runs on the creating thread's looper; without an Activity there is no dialog to
     * dismiss.
     */
    private val resultRetrievedHandler = Handler { msg ->
        log.debug("userCreated handleMessage...")
        if(isActivity){
            if (!activity!!.isDestroyed) {
                progressDialog?.dismiss()
            } else {
                log.warn("activity is destroyed!")
            }
        }

        if (msg.arg1 == Statics.ERROR) {
            // With a non-Activity context, an exception is only logged on the worker thread and no
            // callback fires.
            if (msg.obj is Exception) {
                val e = msg.obj as Exception
                if(isActivity && !activity!!.isDestroyed) {
                    AlertHelper.newAlertDialog(activity!!, "", e.message,
                            activity.getString(R.string.misc_ok)).show()
                }
            } else {
                onError(msg.obj as XmlResult)
            }
        } else {
            onValidateUsernameSuccess()
        }

        return@Handler true
    }

    fun validate(username: String) {
        // The dialog is created only for an Activity, so progressDialog stays null otherwise and
        // the handler's dismiss does nothing.
        if(isActivity){
            progressDialog = ProgressDialog.show(activity!!,
                    "",
                    activity.getString(R.string.progress_checking_username), true, false)
        }

        Thread {
            val msg = Message()
            try {
                log.debug("calling validateUsername...")
                val result = GatewayClientFactory.gwClientFromPrefs(prefs).validateUsername(username)
                log.debug("calling validateUsername...done")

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
                // Posting from finally means a thrown exception also reaches the handler.
                resultRetrievedHandler.sendMessage(msg)
            }
        }.start()
    }

    abstract fun onError(result: XmlResult)

    abstract fun onValidateUsernameSuccess()
}
