package com.fendabex.peltevex.mdm

import android.app.Activity
import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

import org.slf4j.LoggerFactory

/**
 * This class is responsible for initializing the application with restrictions
 * such as managed configs, for example.
 */
class Restrictions(val context: Activity) : IAppConfigApply {

    private val log = LoggerFactory.getLogger(this::class.java)

    /**
     * Exposes the wrapped Activity for IAppConfigApply; readRestrictions uses it to reach the
     * RestrictionsManager.
     */
    override fun getActivity(): Activity {
        return context
    }

    /**
     * Tries to find restrictions and applies those. If no valid
     * restrictions can be found, nothing is applied (no error) and false is returned.
     */
    fun apply(): Boolean {

        log.debug("Trying restrictions...")

        // applySettings runs only when at least one of gateway, user or api key was found;
        // otherwise nothing is applied and false is returned.
        readRestrictions()?.let {
            log.debug("Found, applying now...")
            applySettings(it)
            log.debug("Found, applying now...done")
            return true
        }

        return false
    }

    /**
     * Tries to load configuration from restrictions and returns an MdmSettings instance for them.
     * If not valid configuration could be found, null will be returned.
     */
    private fun readRestrictions(): MdmSettings? {

        log.debug("Retrieving restrictions from RestrictionsManager...")
        val restrictionsManager = getActivity().getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // This bundle is the managed configuration set for this app. With none set it is empty,
        // and every extract below yields null.
        val appRestrictions = restrictionsManager.applicationRestrictions
        log.debug("Retrieving restrictions from RestrictionsManager...done")

        val ret = MdmSettings()
        // The three groups are read independently, so any one of them is enough. Groups that are
        // not found are left unset on the returned settings.
        var configFound = false

        // Try GW info
        val gwInfo = extractGwInfoFromBundle(appRestrictions)
        when {
            gwInfo != null -> {
                ret.gateway = gwInfo
                log.debug("Have valid gateway settings from restrictions.")
                configFound = true
            }
            else -> {
                log.warn("No gateway settings could be retrieved from restrictions!")
            }
        }

        // Try user info
        val userInfo = extractUserInfoFromBundle(appRestrictions)
        when {
            userInfo != null -> {
                ret.user = userInfo
                log.debug("Have valid user settings from restrictions.")
                configFound = true
            }
            else -> {
                log.warn("No user settings could be retrieved from restrictions!")
            }
        }

        // Try apikey
        val apiKeyInfo = extractApiKeyInfoFromBundle(appRestrictions)
        when {
            apiKeyInfo != null -> {
                ret.apiKey = apiKeyInfo
                log.debug("Have valid apikey settings from restrictions.")
                configFound = true
            }
            else -> {
                log.warn("No apikey settings could be retrieved from restrictions!")
            }
        }

        return when {
            configFound -> {
                ret
            }
            else -> {
                null
            }
        }
    }

    /**
     * Tries to extract gateway-related info from a restrictions bundle. If no valid
     * information could be found, null is returned.
     */
    private fun extractGwInfoFromBundle(appRestrictions: Bundle): Pair<String, Int> ? {

        // Get the info if it exists
        if (!appRestrictions.containsKey(MdmConstants.GW_HOST_KEY)) {
            return null
        }

        val host = appRestrictions.getString(MdmConstants.GW_HOST_KEY)
        log.debug("Found '" + MdmConstants.GW_HOST_KEY + "' in restrictions bundle: $host")

        // A host without a port counts as no gateway: both keys are required, and a lone host is
        // dropped.
        if (!appRestrictions.containsKey(MdmConstants.GW_PORT_KEY)) {
            return null
        }

        // The key is known to exist here, so 9444 is used only when its value is null or not an
        // Int.
        val port = appRestrictions.getInt(MdmConstants.GW_PORT_KEY, 9444)
        log.debug("Found '" + MdmConstants.GW_PORT_KEY + "' in restrictions bundle: $port")

        return Pair(host, port)
    }

    /**
     * Tries to extract user-related info from a restrictions bundle. If no valid
     * information could be found, null is returned.
     */
    private fun extractUserInfoFromBundle(appRestrictions: Bundle): String? {

        // Get the info if it exists
        if (!appRestrictions.containsKey(MdmConstants.GW_USER_KEY)) {
            return null
        }

        val str = appRestrictions.getString(MdmConstants.GW_USER_KEY)
        log.debug("Found '" + MdmConstants.GW_USER_KEY + "' in restrictions bundle: $str")
        return str
    }

    /**
     * Tries to extract api key-related info from a restrictions bundle. If no valid
     * information could be found, null is returned.
     */
    private fun extractApiKeyInfoFromBundle(appRestrictions: Bundle): String? {

        // Get the info if it exists
        if (!appRestrictions.containsKey(MdmConstants.GW_API_KEY)) {
            return null
        }

        val key = appRestrictions.getString(MdmConstants.GW_API_KEY)
        // Unlike the host and user values, the key value itself never reaches the log.
        log.debug("Found '" + MdmConstants.GW_API_KEY + "' in restrictions bundle: hidden")
        return key
    }
}
