/*
 * Creates a user account through the gateway on a background thread and shows a progress dialog
 * meanwhile. create() posts one Message with either the XmlResultUserInfo or an error text to a
 * Handler on the constructing thread. That handler dismisses the dialog and then either shows the
 * error in an alert or passes the returned credentials to onUserCreated.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo
import com.fendabex.peltevex.R
import com.fendabex.peltevex.factory.GatewayClientFactory
import org.slf4j.LoggerFactory

abstract class GuestUserCreator(val activity: Activity) {

    abstract fun onUserCreated(userName : String,
    password : String)

    private val log = LoggerFactory.getLogger(javaClass)

    private val userCreatedHandler: Handler

    /**
     * Preferences are read once from the activity at construction and reused by every create()
     * call.
     */
    private val prefs = Statics.getPrefs(activity)

    init {
        userCreatedHandler = Handler(Handler.Callback {
            log.debug("userCreated handleMessage...")

            if (!activity.isDestroyed)
            {
                progressDialog?.dismiss()
            }
            else
            {
                log.warn("activity is destroyed!")
            }

            // Errors only show an alert, and nothing at all when the activity is destroyed; no
            // subclass callback runs on failure.
            if (it.arg1 == Statics.ERROR) {
                val msg = it.obj as String
                if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity, "", msg, activity.getString(R.string.misc_ok)).show()

            } else {
                val userInfo = it.obj as XmlResultUserInfo
                // The credentials come from the server result, not from the values passed to
                // create().
                onUserCreated(userInfo.username,
                userInfo.password)

            }

            true
        })
    }

    /**
     * This is declared after init, but the handler only reads it when a message arrives, which is
     * after construction has finished.
     */
    private var progressDialog : ProgressDialog? = null

    fun create(username: String, password: String, email: String) {

        progressDialog  = ProgressDialog.show(activity, "",
                activity.getString(R.string.progress_creating_user), true, false)


        Thread(Runnable {

            val msg = Message()

            try {

                val gwClient = GatewayClientFactory.gwClientFromPrefs(prefs)

                log.debug("calling createUser...")

                val createUserResult = gwClient.createUser(username, password, email)

                log.debug("calling createUser...done")

                if (createUserResult.isError) {
                    log.error("Got error from api call: " + createUserResult.errorMessage)
                    msg.arg1 = Statics.ERROR
                    msg.obj = createUserResult.errorMessage
                } else {
                    log.debug("Api call success.")
                    msg.arg1 = Statics.SUCCESS
                    msg.obj = createUserResult
                }

            } catch (e: XmlResultParseException) {
                log.error(e.message, e)
                msg.arg1 = Statics.ERROR
                msg.obj = activity.getString(R.string.alert_error_on_parsing_server_response)

            } catch (e: Exception) {
                log.error(e.message, e)
                msg.arg1 = Statics.ERROR
                msg.obj = e.message ?: e.toString()

            } finally {
                userCreatedHandler.sendMessage(msg)
            }
        }).start()

    }

}
