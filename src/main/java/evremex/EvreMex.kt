/*
 * Implements the MDM interface without SDK work: init only logs, app config does nothing, settings
 * go to the interface default, and it reports itself as not real yet initialized.
 */
package evremex

import com.fendabex.peltevex.mdm.IEvreMex
import com.fendabex.peltevex.mdm.MdmSettings

import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class EvreMex : IEvreMex {

    private val log: Logger = LoggerFactory.getLogger(this.javaClass)

    override fun applySettings(settings: MdmSettings?) {
        super.applySettings(settings)
    }

    override fun initSDK() {
        log.debug("Init of dummy MDM instance.")
    }

    override fun applyAppConfig() {
    }

    override fun isRealMdm(): Boolean {
        return false
    }

    /**
     * Returns true even before initSDK has run.
     */
    override fun isSDKInitialized(): Boolean {
        return true
    }
}
