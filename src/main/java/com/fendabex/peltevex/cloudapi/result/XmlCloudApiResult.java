/*
 * Answers each getter with one trimmed XPath string lookup on the parsed document. Success means
 * the returnvalue text equals true in any letter case. XPath and number errors are rethrown as
 * XmlResultParseException.
 */
package com.fendabex.peltevex.cloudapi.result;

import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

/**
 * Reply of the quick-id service:
 * <quickid><returnvalue>true</returnvalue><data><logo/><host/><appname/><port/></data></quickid>,
 * or with returnvalue false and an <error> text.
 */
public class XmlCloudApiResult extends XmlResult {

	public XmlCloudApiResult(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	public static XmlCloudApiResult resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlCloudApiResult(xmlString);
	}

	private String valueForPath(String path) throws XmlResultParseException {
		try {
			// An XPath string result is empty rather than null when the element is missing. So a
			// missing error gives "", and a missing returnvalue counts as failure.
			return ((String) extractNodeForPath(path, XPathConstants.STRING, doc)).trim();
		} catch (XPathExpressionException e) {
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isSuccess() throws XmlResultParseException {
		return valueForPath("/quickid/returnvalue").equalsIgnoreCase("true");
	}

	@Override
	public String getErrorMessage() throws XmlResultParseException {
		return valueForPath("/quickid/error");
	}

	public String getQuickIdLogoUrl() throws XmlResultParseException {
		return valueForPath("/quickid/data/logo");
	}

	public String getQuickIdHost() throws XmlResultParseException {
		return valueForPath("/quickid/data/host");
	}

	public int getQuickIdPort() throws XmlResultParseException {
		try {
			// A missing or non-numeric port, such as "" or "80a", fails in parseInt and is
			// reported as a parse error.
			return Integer.parseInt(valueForPath("/quickid/data/port"));
		} catch (NumberFormatException e) {
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	public String getQuickIdAppName() throws XmlResultParseException {
		return valueForPath("/quickid/data/appname");
	}
}
