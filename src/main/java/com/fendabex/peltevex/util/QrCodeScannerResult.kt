/*
 * Callback that receives the printer id parsed from a successful scan.
 */
package com.fendabex.peltevex.util

interface QrCodeScannerResult {
    fun onQrCodeScannedSuccess(printerId: String)
}
