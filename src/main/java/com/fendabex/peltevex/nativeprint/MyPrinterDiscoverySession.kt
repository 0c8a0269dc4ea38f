/*
 * A printer discovery session that fetches printers through AllPrinterRetriever and reports them
 * to the print framework with fixed capabilities. When discovery starts, a retriever is built that
 * reads the subclass's preferences. Once its results arrive, each printer gets a PrinterId
 * generated by the owning service from its id and is added as idle. Retrieval errors are only
 * logged, as are the other lifecycle callbacks.
 */
package com.fendabex.peltevex.nativeprint

import android.content.SharedPreferences
import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession

import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.util.AllPrinterRetriever

import org.slf4j.LoggerFactory

abstract class MyPrinterDiscoverySession(val printService: PrintService) : PrinterDiscoverySession() {

    private val log = LoggerFactory.getLogger(this::class.java)

    /**
     * Supplied by the owning service and forwarded to the retriever, so both read the same
     * preferences.
     */
    protected abstract fun getPrefs(): SharedPreferences
    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
        log.debug("onStartPrinterDiscovery: $priorityList")

        // retrievePrinters() starts the lookup, and the result comes back through one of the two
        // callbacks below.
        object : AllPrinterRetriever(null, true) {

            override fun getPrefs(): SharedPreferences = this@MyPrinterDiscoverySession.getPrefs()

            override fun onPrintersRetrieved(printers: List<Printer>) {

                log.debug("Adding printers...")

                // All retrieved printers are added in one addPrinters call; two printers with the
                // same id map to equal PrinterIds.
                addPrinters(printers.map { p ->

                    val pid = printService.generatePrinterId(p.id)

                    // The status is always reported as idle, because no printer state is queried
                    // in this session.
                    PrinterInfo.Builder(pid, p.name, PrinterInfo.STATUS_IDLE)
                        .setCapabilities(generatePrinterCapabilities(pid))
                        .build()
                })

                log.debug("Adding printers...done")
            }

            override fun onPrintersRetrievedWithError(errMsg: String) {
                log.error(errMsg)
            }

        }.retrievePrinters()

    }

    private fun generatePrinterCapabilities(printerId: PrinterId): PrinterCapabilitiesInfo {

        val builder = PrinterCapabilitiesInfo.Builder(printerId)
        // A4 is the only media size and also the default, so no other paper size is offered.
        builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
        builder.addResolution(
            PrintAttributes.Resolution(
                /* id */ "Default",
                /* label */"Default",
                /* horizontal */360,
                /* vertical */360
            ), true
        )
        // The first argument is the bitmask of supported modes (both), the second is the default,
        // so jobs start in color unless monochrome is picked, which MyPrintService turns into
        // greyScale.
        builder.setColorModes(
            PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME,
            PrintAttributes.COLOR_MODE_COLOR
        )
        return builder.build()
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        log.debug("onStartPrinterStateTracking: $printerId")
    }

    override fun onStopPrinterDiscovery() {
        log.debug("onStopPrinterDiscovery")
    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) {
        log.debug("onStopPrinterStateTracking: $printerId")
    }

    override fun onDestroy() {
        log.debug("onDestroy")
    }

    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
        log.debug("onValidatePrinters: $printerIds")
    }

    companion object {
        var printers: List<Printer>? = null

    }
}
