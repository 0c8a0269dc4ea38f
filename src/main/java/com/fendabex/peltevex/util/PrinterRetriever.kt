/*
 * Fetches one printer by id and print context on a background thread and hands it to the
 * subclass's printerRetrieved on the thread that built the object. A modal progress dialog is
 * shown first. The worker posts one message from its finally block, and the handler dismisses the
 * dialog and either shows the error text in an alert or passes on the Printer carried in the
 * message.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import com.peltevex.mobilegateway.connectivity.IGatewayClient
import com.peltevex.mobilegateway.connectivity.request.PrintContext
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.R
import com.fendabex.peltevex.factory.GatewayClientFactory
import org.slf4j.LoggerFactory
import java.net.MalformedURLException

abstract class PrinterRetriever(val activity: Activity) {
    private val log = LoggerFactory.getLogger(javaClass)!!
    private val prefs = Statics.getPrefs(activity)
    private var progressDialog: ProgressDialog? = null

    /**
     * Runs on the constructing thread's Looper. When the activity is destroyed, only the dialog
     * steps are skipped, and printerRetrieved is still called on success.
     */
    private val printerRetrievedHandler = Handler(Handler.Callback{ msg ->
        log.debug("printer retrieved handleMessage...")
        if (!activity.isDestroyed) {
            if (progressDialog != null) progressDialog!!.dismiss()
        } else {
            log.warn("activity is destroyed!")
        }
        if (msg.arg1 == Statics.ERROR) {
            // error
            val errMsg = msg.obj as String
            if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity,
                    "",
                    errMsg,
                    activity.getString(R.string.misc_ok))
                    .show()
        } else {
            // ok
            val printer = msg.obj as Printer
            printerRetrieved(printer)
        }
        true
    })

    abstract fun printerRetrieved(printer: Printer)

    fun retrievePrinter(printerId: String, printContext: PrintContext) {
        progressDialog = ProgressDialog.show(activity,
                "",
                activity.getString(R.string.progress_checking_printer),
                true,
                false)

        Thread(Runnable{
            // obj carries the error string for ERROR and the Printer for SUCCESS, matching the
            // casts in the handler.
            val msg = Message()
            try {
                log.debug("calling getPrinter...")
                val gwc = newGatewayClient()
                val gwr = gwc.printerWithId(printerId, printContext)
                log.debug("calling getPrinter...done")

                if (gwr.isError) {
                    // error
                    log.error("Got error from api call: " + gwr.errorMessage)
                    msg.arg1 = Statics.ERROR
                    msg.obj = gwr.errorMessage
                } else {
                    log.debug("Api call success.")
                    msg.arg1 = Statics.SUCCESS
                    msg.obj = gwr.printer
                }
            } catch (ex: Exception) {
                log.error(ex.message, ex)

                msg.arg1 = Statics.ERROR
                msg.obj = ex.message ?: ex.toString()
            } finally {
                // Sent whether the call succeeded, returned an error or threw, so the handler runs
                // once per retrievePrinter call.
                printerRetrievedHandler.sendMessage(msg)
            }
        }).start()
    }

    /**
     * A subclass can override this to supply its own client. The default builds one from the
     * preferences, and a MalformedURLException it throws is reported by the worker's catch as an
     * error.
     */
    @Throws(MalformedURLException::class)
    protected open fun newGatewayClient(): IGatewayClient {
        return GatewayClientFactory.gwClientFromPrefs(prefs)
    }
}
