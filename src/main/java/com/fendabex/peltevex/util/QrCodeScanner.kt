/*
 * Launches an external QR scanner app and turns its result into a printer id for a caller-supplied
 * QrCodeScannerResult. startScan stores the activity and optional fragment in the object's fields,
 * then starts the scan from the fragment if one was given, so the result reaches that fragment's
 * or the activity's onActivityResult. If no app handles the scan intent, a dialog offers to open
 * the scanner's store page. The caller forwards results to onActivityResult, which matches the
 * request code, parses the text and turns a failure at either stage into an alert.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.Fragment
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.fendabex.peltevex.R
import org.slf4j.LoggerFactory

object QrCodeScanner {
    /**
     * Used both to start the scan and to recognise its result in onActivityResult.
     */
    const val SCANPRINTER_REQUEST_CODE = 234

    /**
     * Held on the singleton; each startScan call overwrites both fields.
     */
    private var activity: Activity? = null
    private var fragment: Fragment? = null
    private val log = LoggerFactory.getLogger(javaClass)!!

    fun startScan(activity: Activity, fragment: Fragment?) {
        this.activity = activity
        this.fragment = fragment
        startScan()
    }

    private fun startScan() {
        try {
            // If no installed app handles this action, starting it throws, and the catch below
            // offers the download instead.
            val intent = Intent("com.google.zxing.client.android.SCAN")
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE")
            intent.putExtra("SAVE_HISTORY", "false")
            startActivityForResult(intent, SCANPRINTER_REQUEST_CODE)
        } catch (ex: Exception) {
            AlertHelper.newAlertDialog(activity,
                    activity?.getString(R.string.misc_information),
                    activity?.getString(R.string.alert_scanner_not_installer),
                    activity?.getString(R.string.misc_ok),
                    activity?.getString(R.string.misc_cancel),
                    DialogInterface.OnClickListener{ dialog, which ->
                        log.debug("on click")
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // download zxing scanner.
                            log.debug("forwarding to google store.")
                            val marketUri = Uri.parse("market://details?id=com.google.zxing.client.android")
                            val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                            activity?.startActivity(marketIntent)
                        }
                    }).show()
        }

    }

    private fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (fragment != null) {
            fragment!!.startActivityForResult(intent, requestCode)
        } else {
            activity?.startActivityForResult(intent, requestCode)
        }
    }

    @Throws(Throwable::class)
    fun parsePrinterIdFromScan(scannedString: String): String {

        // Only strings with this scheme are parsed; any other text is returned unchanged as the
        // printer id.
        if (scannedString.startsWith("eop://")) {
            //qr string example
            //eop://communication/eop/gateway/301/eop?ipid=piRS0awqKFgTv9KB&opid=piu1qgG4qF6rQl6c

            val split = scannedString.split("?")

            // A string with no '?' makes this index throw, which onActivityResult reports as a
            // parsing error.
            val argStr = split[1]
            val arguments = argStr.split("&")

            // For a query 'pid=abc&x=1' this gives 'abc'. An argument 'pid' with no '=' falls
            // through to the checks below.
            val printerIdArgument = arguments.firstOrNull { it.startsWith("pid") }
            if (printerIdArgument != null) {
                val printerIdSplit = printerIdArgument.split("=")
                if (printerIdSplit.size > 1) {
                    //found printerId
                    return printerIdSplit[1]
                }
            }

            //check for printer in and printer out in qr code
            val printerInIdArgument = arguments.firstOrNull { it.startsWith("ipid") }
            // In the example above, 'ipid=...' does not start with 'pid', so the first check is
            // skipped and the whole scanned string is returned here.
            if (printerInIdArgument != null) {
                return scannedString
            }

            val printerOutIdArgument = arguments.firstOrNull { it.startsWith("opid") }
            if (printerOutIdArgument != null) {
                return scannedString
            }

            // Reached only for an eop string with no pid, ipid or opid argument.
            throw Exception("No printer id parameter!")
        }


        //default go
        return scannedString
    }


    // check whether this is a qrcode scanner activity result
    fun onActivityResult(delegate: QrCodeScannerResult, activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        log.debug("checking result...")
        // Any result with this request code returns true, including cancelled scans, which do
        // nothing more.
        if (requestCode == SCANPRINTER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val contents = data!!.getStringExtra("SCAN_RESULT")
                log.debug(String.format("Scan result: content=%s, format=%s", contents, data.getStringExtra("SCAN_RESULT_FORMAT")))
                var err: Exception? = null
                try {
                    //qr string example
                    //eop://communication/eop/gateway/301/eop?ipid=piRS0awqKFgTv9KB&opid=piu1qgG4qF6rQl6c
                    var printerId: String? = null
                    try {
                        printerId = parsePrinterIdFromScan(contents!!) //extract printer from string
                    } catch (ex1: Exception) {
                        log.error(ex1.message)
                        // err records which stage failed, so the outer catch shows the matching
                        // message; the original exception is only logged.
                        err = Exception(activity.getString(R.string.alert_error_on_parsing_qrcode))
                        throw err
                    }

                    try {
                        delegate.onQrCodeScannedSuccess(printerId!!)
                    } catch (ex: Exception) {
                        log.error(ex.message)
                        err = Exception(activity.getString(R.string.alert_unrecognized_qr_code))
                        throw err
                    }

                } catch (ex: Throwable) {
                    if (err != null) {
                        log.error(err!!.message)
                        AlertHelper.newAlertDialog(activity,
                                activity.getString(R.string.misc_information),
                                err!!.message,
                                activity.getString(R.string.misc_ok))
                                .show()
                    }
                }

            }

            return true
        }
        return false
    }
}
