/*
 * Builds a GET URL from the service address and the URL-encoded quick id, reads the whole body on
 * status 200, and parses it as the quick-id reply. Any other status throws an IOException carrying
 * the response message.
 */
package com.fendabex.peltevex.cloudapi;

import com.fendabex.peltevex.cloudapi.result.XmlCloudApiResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the quick-id service for the gateway details behind a quick id.
 */
public class CloudApiClient {

	private final String serviceUrl;

	public CloudApiClient(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public XmlCloudApiResult getQuickId(String quickId) throws IOException, XmlResultParseException {
		// The quick id is form-encoded as UTF-8, so a space, for example, becomes a plus sign.
		HttpURLConnection conn = (HttpURLConnection) new URL(serviceUrl + "?quickid=" + URLEncoder.encode(quickId, "UTF-8")).openConnection();
		// Only connecting is bounded here; no read timeout is set.
		conn.setConnectTimeout(5000);

		if (conn.getResponseCode() != 200)
			throw new IOException("Received error response code: " + conn.getResponseMessage());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			IOUtil.copy(in, out);
		}

		// The body is decoded as UTF-8, whatever charset the server declares.
		return XmlCloudApiResult.resultFromXmlString(out.toString("UTF-8"));
	}
}
