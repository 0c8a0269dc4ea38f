/*
 * Fetches the server configuration on a background thread and stores it in the shared Settings
 * object on success. It then calls the subclass's onServerConfigRetrieved or onError on the thread
 * that built the object. Any Context works, but the modal progress dialog is shown and dismissed
 * only when the context is an Activity.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Message
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.factory.GatewayClientFactory
import org.slf4j.LoggerFactory

abstract class ServerConfigRetriever(val context: Context) {
    private val log = LoggerFactory.getLogger(javaClass)!!
    private var progressDialog: ProgressDialog? = null
    private val isActivity = context is Activity
    /**
     * Non-null exactly when isActivity is true, which is what lets the !! uses hold.
     */
    private val activity: Activity?
    private val serverConfigRetrievedHandler = Handler(Handler.Callback{ msg ->
        log.debug("server config handleMessage...")

        if (isActivity) {
            if (!activity!!.isDestroyed) {
                if (progressDialog != null) progressDialog!!.dismiss()
            }
        }
        if (msg.arg1 == Statics.ERROR) {
            // error
            val errMsg = msg.obj as String
            onError(errMsg)
        } else {
            // ok
            onServerConfigRetrieved()
        }
        true
    })

    /**
     * Runs after the handler's initializer in declaration order. That is fine, because the handler
     * reads activity only when a message arrives.
     */
    init {
        activity = if (isActivity) context as Activity else null
    }

    abstract fun onServerConfigRetrieved()

    abstract fun onError(errMsg: String)

    fun retrieve() {

        if (isActivity) {
            progressDialog = ProgressDialog.show(activity,
                    "",
                    activity!!.getString(R.string.progress_retrieving_settings),
                    true,
                    false)
        }

        Thread(Runnable{
            val msg = Message()
            try {
                log.debug("calling getServerConfig...")
                val gwc = GatewayClientFactory.gwClientFromPrefs(Statics.getPrefs(context))

                val serverConfig = gwc.serverConfig
                log.debug("calling getServerConfig...done")
                if (serverConfig.isError) {
                    // error
                    log.error("Got error from api call: " + serverConfig.errorMessage)
                    msg.arg1 = Statics.ERROR
                    msg.obj = serverConfig.errorMessage
                } else {
                    // ok
                    log.debug("Api call success.")
                    msg.arg1 = Statics.SUCCESS
                    // The config is stored before the message is sent, so onServerConfigRetrieved
                    // can read it from Settings; on SUCCESS, obj is left unset.
                    Settings.get().serverConfig = serverConfig
                }

            } catch (ex: Exception) {
                log.error(ex.message, ex)

                msg.arg1 = Statics.ERROR
                msg.obj = ex.message ?: ex.toString()
            } finally {
                // Sent after success, an API error or an exception alike, so one callback follows
                // each retrieve call.
                serverConfigRetrievedHandler.sendMessage(msg)
            }
        }).start()
    }
}
