package com.fendabex.peltevex.factory;

import android.content.SharedPreferences;

import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.http.GatewayClient;

import java.net.MalformedURLException;

/**
 * Builds the gateway client for the gateway stored in the preferences. The client trusts the
 * gateway's certificate as it is, since a gateway often runs with its own self-signed one.
 */
public class GatewayClientFactory {

	/**
	 * The app's versionName, sent with every request.
	 */
	public static final String CLIENT_VERSION = "4.2.14";

	public static IGatewayClient gwClientFromPrefs(SharedPreferences prefs) throws MalformedURLException {
		return new GatewayClient(Statics.getPrefsGatewayHost(prefs), Statics.getPrefsGatewayPort(prefs), true, true, Statics.getPrefsApiKey(prefs)) {
			@Override
			public String getClientVersion() {
				return CLIENT_VERSION;
			}
		};
	}
}
