/*
 * Receives each discovery's single outcome: a matched service's server name, IPv4 address and
 * port, or a timeout.
 */
package com.peltevex.mobilegateway.zeroconf;

public interface ServiceDiscoveryDelegate {

    void serviceDiscovered(ServiceDiscovery discovery, String type, String name, String address, String shortAddress, int port);

    void serviceDiscoveryStopped(ServiceDiscovery discovery);
}
