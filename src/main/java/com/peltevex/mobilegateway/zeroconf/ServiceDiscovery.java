/*
 * Looks up one named mDNS service with JmDNS and reports the outcome once to a
 * ServiceDiscoveryDelegate. The shorter discover overloads fill in the local host address, the
 * '_http._tcp.local.' type and a 2000 ms timeout. The full overload creates a JmDNS instance,
 * registers a listener and starts a timer, then returns without waiting. Whichever comes first, a
 * resolved service whose name and type match or the timeout, tells the delegate, removes the
 * listener and closes JmDNS; the other path then does nothing. Callbacks run on JmDNS or timer
 * threads, not on the caller's thread.
 */
package com.peltevex.mobilegateway.zeroconf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDiscovery {

    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Set by each discover call; close() acts on whichever instance was created last.
     */
    private JmDNS jmDns = null;
    private ServiceDiscoveryDelegate delegate = null;

    public ServiceDiscovery(ServiceDiscoveryDelegate delegate) throws ServiceDiscoveryException {
        this.delegate = delegate;
    }

    /**
     * Throws UnknownHostException when the local host name cannot be resolved to an address.
     */
    public void discover(final String serviceName) throws ServiceDiscoveryException, UnknownHostException {
        discover(InetAddress.getLocalHost(), serviceName, getDefaultServiceType());
    }

    public void discover(final InetAddress inetAddress, final String serviceName) throws ServiceDiscoveryException {
        discover(inetAddress, serviceName, getDefaultServiceType());
    }

    public void discover(final int timeout, final InetAddress inetAddress, final String serviceName) throws ServiceDiscoveryException {
        discover(timeout, inetAddress, serviceName, getDefaultServiceType());
    }

    /**
     * The timeout is in milliseconds, as Timer.schedule takes it.
     */
    public void discover(final InetAddress inetAddress, final String serviceName, final String serviceType) throws ServiceDiscoveryException {
        discover(2000, inetAddress, serviceName, serviceType);
    }

    public void discover(final int timeout, final InetAddress inetAddress, final String serviceName, final String serviceType) throws ServiceDiscoveryException {

        log.debug("Discovering services...");
        // Timer(String) starts a non-daemon thread, so it is cancelled on a match and on timeout
        // to let that thread end.
        final Timer closeTimer = new Timer("DiscoveryTimer");
        // Set by whichever of the listener and the timeout reports first; the other then reports nothing.
        final AtomicBoolean reported = new AtomicBoolean();

        //create JmDNS object
        try {
            log.debug("Creating JmDns...");
            jmDns = JmDNS.create(inetAddress);
        } catch (IOException e) {
            log.error(e.getMessage());
            // Without this cancel, the unused timer thread would keep running after the exception.
            closeTimer.cancel();
            throw new ServiceDiscoveryException("Unable to create discovery service!", e);
        }

        //listen for services
        final ServiceListener listener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                log.debug(String.format("Service added: %s, type: %s", event.getName(), event.getType()));

                // Both comparisons are exact and case-sensitive, so serviceType must be spelled
                // like the announced type, e.g. with the trailing '.local.' of the default.
                if (event.getName().equals(serviceName) && event.getType().equals(serviceType)) {
                    log.debug("trying to retrieve service info...");

                    // The returned info is only logged; the delegate is told from serviceResolved.
                    if (event.getDNS().getServiceInfo(event.getType(), event.getName()) != null) {
                        log.debug("trying to retrieve service info...done");
                    }
                }
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                log.debug(String.format("Service resolved: %s, type: %s", event.getName(), event.getType()));

                // Test for ipv4 address
                String hostAddress = "";
                // The first IPv4 address is used; a service with only IPv6 addresses is reported
                // with an empty shortAddress.
                if (event.getInfo().getInet4Addresses() != null && event.getInfo().getInet4Addresses().length > 0) {
                    hostAddress = event.getInfo().getInet4Addresses()[0].getHostAddress();
                }

                // getAndSet makes this the single report: if the timeout has already claimed the
                // flag, a late resolution is ignored, and a second matching resolution is ignored
                // as well.
                if (event.getName().equals(serviceName) && event.getType().equals(serviceType) && !reported.getAndSet(true)) {
                    // The delegate is called before the cleanup, so it runs while JmDNS is still
                    // open.
                    delegate.serviceDiscovered(ServiceDiscovery.this, event.getType(), event.getName(), event.getInfo().getServer(), hostAddress, event.getInfo().getPort());
                    closeTimer.cancel();
                    jmDns.removeServiceListener(serviceType, this);
                    try {
                        close();
                    } catch (ServiceDiscoveryException e) {
                        log.error(e.getMessage());
                    }
                }
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
            }
        };
        jmDns.addServiceListener(serviceType, listener);

        // Runs once after the timeout; the flag check keeps it silent if a match was already
        // reported.
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (reported.getAndSet(true)) return;
                log.debug("timeout reached, stopping discovery!");
                closeTimer.cancel();
                delegate.serviceDiscoveryStopped(ServiceDiscovery.this);
                jmDns.removeServiceListener(serviceType, listener);
                try {
                    close();
                } catch (ServiceDiscoveryException e) {
                    log.error(e.getMessage());
                }
            }
        }, timeout);

    }

    public void close() throws ServiceDiscoveryException {
        // Does nothing before a discover call has created a JmDNS instance.
        if (jmDns != null) {
            log.debug("Closing JmDns...");
            try {
                jmDns.close();
                log.debug("Closing JmDns...done");
            } catch (IOException e) {
                log.error(e.getMessage());
                throw new ServiceDiscoveryException("Unable to close service discovery!", e);
            }
        }
    }

    /**
     * Used by the overloads that take no serviceType; a subclass can override it to change that
     * default.
     */
    protected String getDefaultServiceType() {
        return "_http._tcp.local.";
    }

}
