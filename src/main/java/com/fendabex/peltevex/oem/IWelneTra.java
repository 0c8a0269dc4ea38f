/*
 * Supplies a server name, Bonjour service name and quick-ID switch.
 */
package com.fendabex.peltevex.oem;

public interface IWelneTra {

    String getServerName();

    String getBonjourServiceName();

    boolean isQuickIdEnabled();

}
