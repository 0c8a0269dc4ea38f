/*
 * A print service that takes queued print jobs from the Android print framework, defers them onto
 * the main looper and sends each document to a printer through DocumentPrinter. onConnected
 * creates the handler, and onPrintJobQueued posts the job to it with a one-second delay. MyHandler
 * then calls handleQueuedPrintJob, which starts the job, copies the copy count and color mode into
 * PrintOutputOptions, and streams the document data to the printer. The DocumentPrinter callbacks
 * close the stream and then complete or fail the job. Printer discovery is handed to
 * MyPrinterDiscoverySession, which reads the same shared preferences file.
 */
package com.fendabex.peltevex.nativeprint

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrinterId
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession

import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions
import com.fendabex.peltevex.util.DocumentPrinter
import com.fendabex.peltevex.util.Statics

import java.io.BufferedInputStream
import java.io.FileDescriptor
import java.io.FileInputStream

import org.slf4j.LoggerFactory

class MyPrintService: PrintService () {

    /**
     * Created in onConnected on the main looper; onPrintJobQueued dereferences it with !!, so
     * onConnected must run before any job is queued.
     */
    private var mHandler: Handler? = null

    private val log = LoggerFactory.getLogger(this::class.java)

    override fun onConnected() {
        super.onConnected()

        mHandler = MyHandler(this.mainLooper, this)

    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession? {

        log.debug("onCreatePrinterDiscoverySession")

        // This anonymous subclass supplies the getPrefs the abstract session requires, pointing it
        // at the same private Statics.PREFS_NAME file that the DocumentPrinter in
        // handleQueuedPrintJob reads.
        return object : MyPrinterDiscoverySession(this@MyPrintService){

            override fun getPrefs(): SharedPreferences {
                return applicationContext.getSharedPreferences(Statics.PREFS_NAME, MODE_PRIVATE)
            }
        }

    }

    override fun onRequestCancelPrintJob(printJob: PrintJob?) {
        log.debug("onRequestCancelPrintJob")
    }

    override fun onPrintJobQueued(printJob: PrintJob?) {

        log.debug("onPrintJobQueued")

        // The job travels as the message object and is handled about one second later on the main
        // looper by MyHandler.
        val msg = mHandler!!.obtainMessage(MyHandler.MSG_HANDLE_PRINT_JOB, printJob)
        mHandler!!.sendMessageDelayed(msg, 1000L)

    }

    fun handleQueuedPrintJob(printJob: PrintJob?) {

        log.debug("handleQueuedPrintJob")

        if (printJob == null) {
            log.warn("Got a null printJob!")
            return
        }

        // start() is called only while the job is still queued, so a job that has already started
        // is not started again.
        if (printJob.isQueued) {
            printJob.start()
        }

        // Analyze print job
        var numCopies: Int = printJob.info.copies
        var printerId: PrinterId? = printJob.info.printerId
        var label: String = printJob.info.label
        var docName: String = printJob.document.info.name
        var fd: FileDescriptor? = printJob.document.data?.fileDescriptor
        var type: Int = printJob.document.info.contentType
        var ranges: Array<PageRange>? = printJob.info.pages

        var colorMode: Int = printJob.info.attributes.colorMode
        // Any other mode, such as COLOR_MODE_COLOR, gives false, so greyScale is set only on an
        // explicit monochrome request.
        var isMonoChrome: Boolean = colorMode == PrintAttributes.COLOR_MODE_MONOCHROME

        log.debug("Copies: $numCopies")
        log.debug("printerId: ${printerId?.localId}")
        log.debug("docName: $docName")
        log.debug("Label: $label")
        log.debug("Type: $type")
        log.debug("Size: ${printJob.document.info.dataSize}")
        log.debug("FD: $fd")
        log.debug("Page ranges: ")

        ranges?.let {
            for (r in it)
            {
                log.debug("start: ${r.start}, stop: ${r.end}")
            }
        }


        log.debug("BW: $isMonoChrome")
        log.debug("Attribs: ${printJob.info.attributes}")


        // Only the copy count and greyscale flag reach the output options; the page ranges above
        // are logged and not passed on.
        val printOptions = PrintOutputOptions()
        printOptions.copies = numCopies
        printOptions.greyScale = isMonoChrome

        // Wraps the job document's file descriptor; the stream is closed in onError or onSuccess
        // below.
        var bis = BufferedInputStream(FileInputStream(fd))

        // Printing goes ahead only if the printer id has a local id; that local id is the remote
        // printer id given to generatePrinterId during discovery, and it is passed as the print
        // target.
        printerId?.localId?.let {

            object : DocumentPrinter () {

                /**
                 * Closes the stream first, then marks the job failed with the same message that
                 * was logged.
                 */
                override fun onError(errMsg: String) {

                    log.error(errMsg)

                    bis.close()

                    printJob.fail(errMsg)

                }

                /**
                 * The release code is only logged; the job is then marked complete.
                 */
                override fun onSuccess(relCode: String?) {

                    log.debug("Print success, relcode: $relCode!")

                    bis.close()

                    printJob.complete()
                }

                override fun getPrefs(): SharedPreferences {

                    return applicationContext.getSharedPreferences(Statics.PREFS_NAME, MODE_PRIVATE)
                }

            }.print(
                label,
                "application/pdf",
                -1,
                bis,
                it,
                printOptions)


        }

    }


    /**
     * Bound to the looper it is given (the service's main looper), so handleQueuedPrintJob runs on
     * the main thread.
     */
    private class MyHandler(looper: Looper, val printService: MyPrintService) : Handler(looper) {

        companion object {
            /**
             * This is the only message code handled; messages with other codes are ignored.
             */
            const val MSG_HANDLE_PRINT_JOB: Int = 3
        }

        override fun handleMessage(msg: Message?) {
            when (msg!!.what) {
                MSG_HANDLE_PRINT_JOB -> printService.handleQueuedPrintJob(msg.obj as PrintJob)
            }
        }
    }
}
