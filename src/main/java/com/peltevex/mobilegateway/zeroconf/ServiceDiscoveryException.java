/*
 * Checked exception that wraps the IOException from creating or closing JmDNS.
 */
package com.peltevex.mobilegateway.zeroconf;

import java.io.IOException;

public class ServiceDiscoveryException extends Exception {

    public ServiceDiscoveryException(String msg, IOException e) {
        super(msg, e);
    }
}
