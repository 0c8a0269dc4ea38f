/*
 * Fetches the printer list from the gateway on a background thread and returns the outcome through
 * a Handler to the subclass callbacks. retrievePrinters shows a blocking progress dialog when an
 * activity is present, then posts one Message that carries either the printer list or an error
 * string. The handler dismisses the dialog, shows an alert on error and then calls exactly one of
 * the two abstract callbacks.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import android.content.SharedPreferences
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.peltevex.mobilegateway.connectivity.result.XmlResultPrinters
import com.fendabex.peltevex.R
import com.fendabex.peltevex.factory.GatewayClientFactory
import org.slf4j.LoggerFactory

abstract class AllPrinterRetriever(val activity: Activity?,
                                   val forMobile : Boolean) {

    abstract fun getPrefs() : SharedPreferences

    abstract fun onPrintersRetrievedWithError(errMsg : String)

    abstract fun onPrintersRetrieved(printers : List<Printer>)

    private val log = LoggerFactory.getLogger(javaClass)

    private val printersRetrievedHandler: Handler

    private var progressDialog : ProgressDialog? = null

    init {
        // Handler(Callback) binds to the Looper of the constructing thread, so that thread must
        // have one; the callbacks run there, not on the worker thread.
        printersRetrievedHandler = Handler(Handler.Callback {
            log.debug("printers retrieved handleMessage...")

            if (activity != null && !activity.isDestroyed) {
                progressDialog?.dismiss()
            }

            // Any arg1 other than Statics.ERROR counts as success, so obj must then be the printer
            // list.
            if (it.arg1 == Statics.ERROR) {
                val errorMsg = it.obj as String

                if (activity != null && !activity.isDestroyed) {
                    AlertHelper.newAlertDialog(activity, "", errorMsg, activity.getString(R.string.misc_ok)).show()
                }
                // The error callback still runs when the activity is null or destroyed; only the
                // dialog and the alert are skipped.
                onPrintersRetrievedWithError(errorMsg)
            } else {
                onPrintersRetrieved(it.obj as List<Printer>)
            }

            true
        })
    }

    fun retrievePrinters(){

        if (activity != null) {
            //TODO: handle activity destroyed
            progressDialog  = ProgressDialog.show(activity, "",
                    activity.getString(R.string.progress_retrieving_printers), true, false)

        }

        // getPrefs() is called on this worker thread, so subclass implementations must work off
        // the constructing thread.
        Thread(Runnable {
            val msg = Message()
            try {
                log.debug("calling api method...")
                val gwClient = GatewayClientFactory.gwClientFromPrefs(getPrefs())
                val result :  XmlResultPrinters
                // forMobile selects getPrintersForMobile over getAllPrinters, and both take the
                // username stored in the same preferences.
                if (forMobile)
                {
                    result = gwClient.getPrintersForMobile(Statics.getPrefsUsername(getPrefs()))
                } else {
                    result = gwClient.getAllPrinters(Statics.getPrefsUsername(getPrefs()))
                }
                log.debug("calling api method...done")

                if (result.isError) {
                    log.error("Got error from api call: " + result.errorMessage)
                    msg.arg1 = Statics.ERROR
                    msg.obj = result.errorMessage
                } else {
                    log.debug("Api call success.")
                    msg.arg1 = Statics.SUCCESS
                    msg.obj = result.printers
                }
            } catch (e: Exception) {
                log.error(e.message, e)
                msg.arg1 = Statics.ERROR
                msg.obj = e.message ?: e.toString()
            } finally {
                // Sending from finally means the dialog is dismissed and a callback runs even when
                // client creation or the API call throws.
                printersRetrievedHandler.sendMessage(msg)
            }
        }).start()
    }

}
