/*
 * Runs a DNS-SD browse for HTTP services that stops itself after 5 seconds, and passes the first
 * matching service to a subclass. startDiscover checks for NsdManager, starts discovery on a new
 * thread and schedules a stop on the timer. The NsdManager callbacks keep services by type and
 * name, resolve a match, stop discovery and report host, address and port through
 * onServiceDiscovered. The timer and the resolved flag are shared by the stop task and the resolve
 * callback.
 */
package com.fendabex.peltevex.util

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.peltevex.utils.LogSanitizer
import com.fendabex.peltevex.factory.WelneTraFactory

import java.util.Timer
import java.util.TimerTask

import org.slf4j.LoggerFactory

/**
 * The instance itself is the listener passed to NsdManager, so every stop call must pass this same
 * object.
 */
abstract class NsdDiscoverer (val context: Context) : NsdManager.DiscoveryListener {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * onServiceFound compares serviceType to this string exactly, so its form, trailing dot
     * included, must match what NsdManager reports.
     */
    val SERVICE_TYPE = "_http._tcp."
    val SERVICE_NAME = WelneTraFactory.get().bonjourServiceName
    /**
     * Either name passes the filter, but onServiceDiscovered is always given SERVICE_NAME, even
     * when this one matched.
     */
    val ALT_SERVICE_NAME = "PelteVex Gateway"
    protected abstract fun onServiceDiscovered(
        serviceName: String,
        hostName: String,
        ipAddress: String,
        servicePort: Int
    )

    protected abstract fun onServiceDiscoveryStopped()

    protected abstract fun onServiceDiscoverError(errMsg: String)

    private val nsdManager: NsdManager?

    init {
        // The safe cast yields null instead of throwing, and startDiscover then reports that
        // through onServiceDiscoverError.
        nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    }

    fun startDiscover() {
        log.debug("Start discovery...")

        if (nsdManager == null) {
            log.error("Unable to retrieve NsdManager instance!")
            onServiceDiscoverError("Unable to retrieve NsdManager instance!")
            return
        }

        // Start the discovery immediately
        val thread = Thread {
            // discoverServices returns without waiting; results arrive later through this
            // listener's callbacks.
            nsdManager!!.discoverServices(
                SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this@NsdDiscoverer
            )
        }

        thread.start()

        // Schedule a timer to stop the discovery in a little while
        timer.schedule(object : TimerTask() {
            override fun run() {
                log.debug("Timer fire")

                try {
                    nsdManager.stopServiceDiscovery(this@NsdDiscoverer)
                } catch (e: Exception) {
                    log.error(e.message)
                }
                timer.cancel()
            }
        }, 5000)
    }

    /**
     * Once cancelled, by its stop task or in onServiceResolved, a java.util.Timer cannot schedule
     * again, so a second startDiscover on the same instance would throw IllegalStateException.
     */
    private val timer = Timer("Discovery timer")

    // Set once a service is resolved: that is the outcome, so the stop that follows is not reported.
    private var resolved = false

    /**
     * The subclass gets no callback here; the scheduled 5 s stop task still runs and tries to stop
     * discovery.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        log.warn("Start discovery failed...")
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        log.warn("Stop discovery failed!")

        // Requests the stop again; each further failure comes back here and repeats it.
        nsdManager?.stopServiceDiscovery(this)
    }

    override fun onDiscoveryStarted(serviceType: String) {
        log.debug(LogSanitizer().sanitize("Discovery started: $serviceType"))
    }

    override fun onDiscoveryStopped(serviceType: String) {
        log.debug(LogSanitizer().sanitize("Discovery stopped: $serviceType"))

        // If the 5 s stop task ends discovery with no match resolved, the subclass learns of it
        // only here.
        if (!resolved)
            onServiceDiscoveryStopped()
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
        log.debug(LogSanitizer().sanitize("Service found: ${serviceInfo?.host}, ${serviceInfo?.port}, ${serviceInfo?.serviceName}, ${serviceInfo?.serviceType}"))

        // For example, a service of type "_http._tcp." named ALT_SERVICE_NAME passes, while any
        // other name returns silently.
        if (serviceInfo == null
            || serviceInfo.serviceType != SERVICE_TYPE
            || (serviceInfo.serviceName != SERVICE_NAME
                    && serviceInfo.serviceName != ALT_SERVICE_NAME)
        ) {
            return
        }

        log.debug("Found service we're after, resolve now...")

        // Every matching service found starts its own resolve request.
        nsdManager?.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                log.warn("Resolve failed!")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                log.debug("Service resolved")

                // Cancelling drops the pending 5 s stop task, so discovery is stopped here, unless
                // that task already did.
                timer.cancel()
                resolved = true
                try {
                    nsdManager?.stopServiceDiscovery(this@NsdDiscoverer)
                } catch (e: Exception) {
                    log.error(e.message)
                }

                if (serviceInfo == null) {
                    log.error("NsdServiceInfo null!")

                    onServiceDiscoveryStopped()
                    return
                }

                log.debug(LogSanitizer().sanitize("Service info: $serviceInfo"))

                // The host name and address both come from the InetAddress held in
                // serviceInfo.host.
                onServiceDiscovered(
                    SERVICE_NAME,
                    serviceInfo.host.hostName,
                    serviceInfo.host.hostAddress,
                    serviceInfo.port
                )
            }
        })
    }

    /**
     * Lost services are only logged and are not passed on to the subclass.
     */
    override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
        log.debug("Service lost...")
    }

}
