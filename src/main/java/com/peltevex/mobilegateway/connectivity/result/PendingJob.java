/*
 * Builds a pending-job record, a source IP and a time, either from given values or from a DOM node
 * whose child elements sourceIp and timestamp are read through XmlResult.extractNodeForPath. The
 * node constructor runs both parse helpers in turn. A failing XPath or an unreadable timestamp is
 * logged and rethrown as XmlResultParseException, so no half-built object is returned.
 */
package com.peltevex.mobilegateway.connectivity.result;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class PendingJob implements Serializable {

	private Logger log = LoggerFactory.getLogger(getClass());

	private String sourceIp = null;
	private Date date = null;

	public PendingJob(String sourceIp, Date date) {
		this.sourceIp = sourceIp;
		this.date = date;
	}

	public PendingJob(Node pendingJobNode) throws XmlResultParseException {
		sourceIp = parseSourceIp(pendingJobNode);
		date = parseDate(pendingJobNode);
	}

	public static PendingJob pendingJobFromXmlNode(Node pendingJobNode) throws XmlResultParseException {
		return new PendingJob(pendingJobNode);
	}

	private String parseSourceIp(Node pendingJobNode) throws XmlResultParseException {
		String sourceIp = null;
		try {
			sourceIp = (String) XmlResult.extractNodeForPath("sourceIp", XPathConstants.STRING, pendingJobNode);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		// An absent sourceIp element evaluates to an empty string under XPathConstants.STRING, so
		// the result is "" rather than null.
		return sourceIp != null ? sourceIp : "";
	}

	private Date parseDate(Node pendingJobNode) throws XmlResultParseException {
		Date date = null;
		try {
			String timestamp = (String) XmlResult.extractNodeForPath("timestamp", XPathConstants.STRING, pendingJobNode);
			if (timestamp != null) {
				// The timestamp is read as epoch milliseconds, as Date(long) expects. Missing or
				// non-numeric text is reported as a parse error.
				date = new Date(Long.parseLong(timestamp));
			}
		} catch (XPathExpressionException | NumberFormatException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return date;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		// The date is shown to the minute in the JVM default time zone, so seconds and
		// milliseconds of the timestamp are not printed.
		return String.format("sourceIp=%s, date=%s", sourceIp,
				new SimpleDateFormat("dd.MM.yyyy HH:mm").format(this.date));
	}

}
