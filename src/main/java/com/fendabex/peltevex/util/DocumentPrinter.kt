/*
 * Uploads a document to the gateway for printing on a background thread and reports the result
 * through a Handler. print() sends one Message with either the gateway's result string or an error
 * text. The handler runs on the thread that constructed the object and calls onError, or on
 * success stores any release code before calling onSuccess.
 */
package com.fendabex.peltevex.util

import android.os.Handler
import android.os.Message
import android.content.SharedPreferences
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.factory.GatewayClientFactory
import java.io.IOException
import java.io.InputStream
import org.slf4j.LoggerFactory

abstract class DocumentPrinter {

    @Throws(IOException::class)
    abstract fun onSuccess(relCode : String?)

    @Throws(IOException::class)
    abstract fun onError(errMsg : String)

    abstract fun getPrefs() : SharedPreferences

    private val log = LoggerFactory.getLogger(javaClass)

    private val documentSentHandler: Handler

    init {
        documentSentHandler = Handler(Handler.Callback {

            log.debug("Send document handleMessage...")

            if (it.arg1 == Statics.ERROR) {
                val msg = it.obj as String
                onError(msg)
            } else {

                // On success obj is the gateway's result string, which is read here as a possible
                // release code.
                val relCode = it.obj as String

                // Is it a release code?
                if (Settings.get().serverConfig.printMode == XmlResultReleaseConfig2.ReleaseConfig2.Privacy_ReleaseCode) {

                    if (relCode.length == 0)
                        log.debug("No rel code received!")
                    else {
                        log.debug("received rel code: " + relCode)
                        Statics.getReleaseCodeQueue(getPrefs()).pushReleaseCode(relCode)
                        Statics.syncReleaseCodesQueue(getPrefs())
                        onSuccess(relCode)
                        // Returning here skips the onSuccess(null) below, so each success calls
                        // onSuccess once.
                        return@Callback true
                    }
                }

                onSuccess(null)

            }

            true
        })
    }

    /**
     * binary is passed to printDocument on the worker thread and is never closed here, so the
     * caller keeps ownership and must leave it open until the callback arrives.
     */
    fun print(fileName: String,
              mimeType: String,
              size: Int,
              binary: InputStream,
              printerId: String,
              outputOptions: PrintOutputOptions = PrintOutputOptions()) {

        Thread(Runnable {

            val msg = Message()

            try {

                val gwClient = GatewayClientFactory.gwClientFromPrefs(getPrefs())

                log.debug("calling printDocument...")
                val result = gwClient.printDocument(fileName,
                        mimeType,
                        size,
                        binary,
                        Statics.getPrefsUsername(getPrefs()),
                        printerId,
                        outputOptions)
                log.debug("calling printDocument...done")

                if (result.isError) {
                    msg.arg1 = Statics.ERROR
                    msg.obj = result.errorMessage
                    log.warn(result.errorMessage)
                } else {
                    msg.arg1 = Statics.SUCCESS
                    msg.obj = result.resultString
                    log.debug(result.resultString)
                }

            } catch (e: Exception) {
                log.error(e.message, e)
                msg.arg1 = Statics.ERROR
                // A null exception message falls back to toString(), so the handler's String cast
                // gets a value.
                msg.obj = e.message ?: e.toString()

            } finally {
                documentSentHandler.sendMessage(msg)
            }
        }).start()

    }


}
