package com.fendabex.peltevex;

import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2.ReleaseConfig2;
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig;

/**
 * Holds the server config last retrieved from the gateway. Until one arrives, the config has no
 * elements, so each of its getters gives its default.
 */
public class Settings {

	private static Settings instance;

	private XmlResultServerConfig serverConfig;

	public static synchronized Settings get() {
		if (instance == null)
			instance = new Settings();

		return instance;
	}

	public synchronized XmlResultServerConfig getServerConfig() {
		if (serverConfig == null) {
			try {
				serverConfig = XmlResultServerConfig.resultFromXmlString("<result/>");
			} catch (XmlResultParseException e) {
				throw new IllegalStateException(e);
			}
		}

		return serverConfig;
	}

	public synchronized void setServerConfig(XmlResultServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	public boolean isMdmSsoEnabled() throws XmlResultParseException {
		return getServerConfig().isMdmAllowed();
	}

	/**
	 * A login is needed in the authentication print modes.
	 */
	public boolean isAuthReleaseConfig() throws XmlResultParseException {
		ReleaseConfig2 printMode = getServerConfig().getPrintMode();
		return printMode == ReleaseConfig2.Privacy_Authentication || printMode == ReleaseConfig2.Direct_Authentication;
	}
}
