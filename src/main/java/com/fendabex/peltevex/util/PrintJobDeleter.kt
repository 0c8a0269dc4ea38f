/*
 * Asks the user to confirm deleting a list of print jobs, then deletes them one at a time on a
 * background thread through gateway clients built from the app preferences. Results return to the
 * thread that built the object through two Handlers. One shows an alert for each job that fails.
 * The other shows an alert for an exception, or calls the subclass's jobsDeleted when the last job
 * succeeds. A modal progress dialog, kept in a field, is shown before the thread starts and is
 * dismissed by whichever handler runs, unless the activity is destroyed.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import com.fendabex.peltevex.R
import com.fendabex.peltevex.factory.GatewayClientFactory
import org.slf4j.LoggerFactory

abstract class PrintJobDeleter(val activity: Activity) {
    private val log = LoggerFactory.getLogger(javaClass)!!
    private val prefs = Statics.getPrefs(activity)
    private var progressDialog: ProgressDialog? = null

    /**
     * Built with the Looper of the constructing thread, so this callback runs there and may touch
     * dialogs. It gets one message per failed job while the loop goes on.
     */
    private val jobDeleteErrorHandler = Handler(Handler.Callback{ msg ->
        log.debug("job delete error...")
        if (!activity.isDestroyed) progressDialog?.dismiss()
        if (msg.arg1 == Statics.ERROR) {
            // error
            val errMsg = msg.obj as String
            if (!activity.isDestroyed) AlertHelper.newAlertDialog(activity,
                    "",
                    errMsg,
                    activity.getString(R.string.misc_ok))
                    .show()
        }
        true
    })

    private val jobsDeletedHandler = Handler(Handler.Callback{ msg ->
        log.debug("jobs deleted...")
        if (!activity.isDestroyed) {
            if (progressDialog != null) progressDialog!!.dismiss()
        }
        // ERROR here comes only from the catch block, with the exception text in obj; any other
        // value means the final job succeeded.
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
            jobsDeleted()
        }
        true
    })

    abstract fun jobsDeleted()

    /**
     * The prompt is formatted with the job count, so 3 ids put 3 into the request_deleteXjobs
     * text. Only the OK button starts the deletion; cancel does nothing.
     */
    fun deleteJobs(jobIds: List<String>) {
        log.debug("deleteJob")

        // show alert box
        AlertHelper.newAlertDialog(activity,
                activity.getString(R.string.misc_confirm),
                String.format(activity.getString(R.string.request_deleteXjobs), jobIds.size),
                activity.getString(R.string.misc_ok),
                activity.getString(R.string.misc_cancel),
                DialogInterface.OnClickListener { dialog, which ->
                    log.debug("clicked: $which")
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        doDeleteJobs(jobIds)
                    }
                }).show()
    }

    private fun doDeleteJobs(jobIds: List<String>) {
        // Indeterminate and not cancelable, so it stays up until a handler dismisses it.
        progressDialog = ProgressDialog.show(activity,
                "",
                activity.getString(R.string.progress_deleting_jobs),
                true,
                false)

        Thread(Runnable{
            var i = 0
            var msg = Message()
            try {
                // Ids are deleted in list order, each with a newly built gateway client. A failed
                // job does not stop the loop.
                for (jobId in jobIds) {
                    i++

                    val gwc = GatewayClientFactory.gwClientFromPrefs(prefs)

                    log.debug("calling delete job...")
                    val result = gwc.deletePrintJob(jobId)
                    log.debug("calling delete job...done")

                    if (result.isError) {
                        log.error("Got error from api call: " + result.errorMessage)

                        msg.arg1 = Statics.ERROR
                        msg.obj = result.errorMessage
                        jobDeleteErrorHandler.sendMessage(msg)
                        // a sent message cannot be sent again
                        msg = Message()
                    } else {
                        // Success is posted only on the last pass, when i equals the list size (i
                        // == 3 for 3 ids), and only if that last call did not return an error.
                        if(i==jobIds.size) {
                            log.debug("Api call success.")
                            msg.arg1 = Statics.SUCCESS
                            jobsDeletedHandler.sendMessage(msg)
                        }
                        // all jobs deleted
                    }
                }
            } catch (ex: Exception) {
                log.error(ex.message, ex)

                // An exception ends the loop at once. Its message, or its toString when the
                // message is null, becomes the alert text.
                msg.arg1 = Statics.ERROR
                msg.obj = ex.message ?: ex.toString()
                jobsDeletedHandler.sendMessage(msg)
            }
        }).start()
    }
}
