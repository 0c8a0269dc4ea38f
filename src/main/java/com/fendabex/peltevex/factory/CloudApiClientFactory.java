package com.fendabex.peltevex.factory;

import com.fendabex.peltevex.cloudapi.CloudApiClient;

public class CloudApiClientFactory {

	/**
	 * The quick-id service; a setting, so that a test can point it at this machine.
	 */
	public static String quickIdServiceUrl = "https://quickid.vendor.example/quickid";

	public static CloudApiClient newClient() {
		return new CloudApiClient(quickIdServiceUrl);
	}
}
