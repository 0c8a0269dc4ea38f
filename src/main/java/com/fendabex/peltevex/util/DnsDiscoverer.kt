/*
 * Looks for a discovery SRV record by walking up the DNS domain of this device's first IPv4
 * address on wlan0 or eth0. discover() runs the lookups one after another on the calling thread
 * while a Timer races them. The AtomicBoolean lets only the first of three outcomes reach the
 * subclass callbacks: a lookup hit, an exhausted search or the timeout. The companion object finds
 * the local address and can log every interface.
 */
package com.fendabex.peltevex.util

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import org.xbill.DNS.Lookup
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type

abstract class DnsDiscoverer {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * This is checked and set in one step before each callback, so once one outcome is reported
     * the other path stays silent. It is never reset, so a second discover() on the same instance
     * reports nothing.
     */
    private val notifySent = AtomicBoolean(false)

    abstract fun serviceDiscovered(hostname: String, port: Int)

    abstract fun serviceNotDiscovered()

    // By default we'll force the timeout to 6 seconds...
    fun getTimeOut() = 6000L

    fun getBaseServiceName() = "_discovermobile._tcp."

    fun discover() {

        //TODO: Enumerate interfaces?
        val hostAddr = retrieveLocalHostAddress()
        // With no matching interface hostAddr is null, and this path reports failure directly,
        // before any timer exists.
        var hostName = hostAddr?.canonicalHostName
        if (hostName == null) {
            logger.warn("Unable to determine hostname!")
            serviceNotDiscovered()
            return
        }

        logger.debug("Have host: " + hostName)

        val domainComps = hostName.split("\\.".toRegex())

        // At least three labels are needed so that two remain to query after the host label is
        // dropped; for example, pc.lan gives two labels and stops here.
        if (domainComps.size <= 2) {
            logger.warn("not enough domain components!")
            serviceNotDiscovered()
            return
        }

        logger.debug("Domain comps:" + domainComps)

        // Skip the first one. That's typically the hostname like 'pc'
        var remainingDomainComps = domainComps.drop(1)

        logger.debug("remaining domain comps:" + remainingDomainComps)


        // Fire it up...
        val timer = Timer("DnsDiscoverer timer")
        // This task runs on the timer's own thread after 6000 ms, so serviceNotDiscovered can
        // arrive there rather than on the caller's thread; cancel() then ends that thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (notifySent.compareAndSet(false, true))
                    serviceNotDiscovered()
                timer.cancel()
            }
        }, getTimeOut())

        // The loop stops while one label remains, so a bare top-level name is never queried. For
        // pc.p01.pool.example the list is p01, pool, example, and the queries are
        // _discovermobile._tcp.p01.pool.example and then _discovermobile._tcp.pool.example.
        while (remainingDomainComps.size > 1) {

            // e.g. get something like:
            // _discovermobile._tcp.p01.pool.example
            val srvName = getBaseServiceName() + remainingDomainComps.joinToString(".")
            logger.debug("trying for service: " + srvName)

            val res = queryService(srvName)

            if (res != null) {
                if (notifySent.compareAndSet(false, true))
                    serviceDiscovered(res.first, res.second)
                // Returns on the first hit even if the timeout has already reported failure; in
                // that case the flag suppresses this report.
                return
            }
            // next
            remainingDomainComps = remainingDomainComps.drop(1)
        }

        // If we're here, we didn't receive records matching our query...
        if (notifySent.compareAndSet(false, true))
            serviceNotDiscovered()

        return
    }

    @Throws(TextParseException::class)
    fun newDnsLookup(srvName: String) : Lookup {
        return Lookup(srvName, Type.SRV)
    }

    /**
     * Returns the target and port of the first record only. It returns null when the lookup gives
     * null, gives no records or throws. toString(true) drops the trailing dot from the target
     * name.
     */
    private fun queryService(srvName: String) : Pair<String, Int>? {
        logger.debug("querying for: " + srvName)

        try {
            val records = newDnsLookup(srvName).run()
            if (records != null) {
                if (records.size > 0) {
                    val res: SRVRecord = records[0] as SRVRecord

                    logger.debug("Found host:" + res.target)
                    logger.debug("Port: " + res.port)
                    return Pair(res.target.toString(true), res.port)
                }
            } else {
                logger.debug("No records found.")
            }
        } catch (e: Exception) {
            logger.error(e.message)
        }

        return null
    }

    companion object {

        private val log = LoggerFactory.getLogger(DnsDiscoverer::class.java)

        fun retrieveLocalHostAddress(): InetAddress? {
            // get first address

            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()

                log.debug("NI: " + iface.name)

                // Only interfaces named wlan0 or eth0, in any letter case, are examined.
                if (!(iface.name.equals("wlan0", true) || iface.name.equals("eth0", true))) {
                    continue
                }

                val ia = iface.inetAddresses
                while (ia.hasMoreElements()) {
                    val address = ia.nextElement()

                    // IPv6 addresses are passed over; the first IPv4 address on the first matching
                    // interface wins, or null if there is none.
                    if (address is Inet4Address) {
                        log.debug("InetA: " + address.getCanonicalHostName())
                        log.debug("InetA: " + address.getHostAddress())
                        return address
                    }
                }
            }
            return null

        }

        @Throws(SocketException::class)
        fun dumpNetworkInterfaces() {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                log.debug("NI: " + iface.name)
                val ia = iface.inetAddresses
                while (ia.hasMoreElements()) {
                    val address = ia.nextElement()

                    log.debug("\tInetA canhostname: " + address.getCanonicalHostName())
                    log.debug("\tInetA hostaddress: " + address.getHostAddress())
                }
            }
        }

    }

}
