/*
 * Represents one print job read from a DOM node: id, name, page count, date, status and type are
 * each pulled from a same-named child element by a private parse helper built on
 * XmlResult.extractNodeForPath. The node constructor calls the helpers one after another, and the
 * first failure aborts construction with an XmlResultParseException that wraps the cause after it
 * is logged. The no-argument constructor keeps the field defaults instead, with the current time
 * as date and -1 for the numbers. Fields have getters only, so a job does not change once built.
 */
package com.peltevex.mobilegateway.connectivity.result;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class PrintJob implements Serializable {

	private Logger log = LoggerFactory.getLogger(getClass());

	private String id = "";
	private String name = "";
	private Integer pages = -1;
	private Date date = new Date();
	private Integer status = -1;
	private Integer type = -1;

	public PrintJob() {
		super();
	}

	public PrintJob(Node printJobNode) throws XmlResultParseException {
		super();
		id = parseId(printJobNode);
		name = parseName(printJobNode);
		pages = parsePages(printJobNode);
		date = parseDate(printJobNode);
		status = parseStatus(printJobNode);
		type = parseType(printJobNode);
	}

	public static PrintJob printJobFromXmlNode(Node printJobNode) throws XmlResultParseException {
		return new PrintJob(printJobNode);
	}

	private String parseId(Node printJobNode) throws XmlResultParseException {
		String id = null;
		try {
			id = (String) XmlResult.extractNodeForPath("id", XPathConstants.STRING, printJobNode);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		// An absent id element yields "" from the string evaluation, and the null check also maps
		// any null to "", so this helper never returns null.
		return id != null ? id : "";
	}

	private String parseName(Node printJobNode) throws XmlResultParseException {
		String name = null;
		try {
			name = (String) XmlResult.extractNodeForPath("name", XPathConstants.STRING, printJobNode);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return name != null ? name : "";
	}

	private Integer parsePages(Node printJobNode) throws XmlResultParseException {
		Integer pages = 0;
		try {
			String value = (String) XmlResult.extractNodeForPath("pages", XPathConstants.STRING, printJobNode);
			// Missing or empty pages text gives 0, so "<pages>3</pages>" yields 3 and a job
			// without the element yields 0, unlike status and type, which fall back to -1.
			pages = value != null && !value.isEmpty() ? Integer.parseInt(value) : 0;

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);

		}
		return pages;
	}

	private Date parseDate(Node printJobNode) throws XmlResultParseException {
		Date date = null;
		try {
			String value = (String) XmlResult.extractNodeForPath("date", XPathConstants.STRING, printJobNode);
			if (value != null) {
				// Each call builds its own SimpleDateFormat, so no formatter instance is shared
				// between threads. The text must match yyyy-MM-dd HH:mm:ss in the default time
				// zone, and because an absent element evaluates to "", a job without a date fails
				// here with a ParseException.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = dateFormatter.parse(value);
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		} catch (ParseException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return date;
	}

	private Integer parseStatus(Node printJobNode) throws XmlResultParseException {
		Integer status = -1;
		try {
			String value = (String) XmlResult.extractNodeForPath("status", XPathConstants.STRING, printJobNode);
			// -1 marks a missing or empty status element. Any number present is passed through
			// without a range check.
			status = value != null && !value.isEmpty() ? Integer.parseInt(value) : -1;

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);

		}
		return status;
	}

	private Integer parseType(Node printJobNode) throws XmlResultParseException {
		Integer type = -1;
		try {
			String value = (String) XmlResult.extractNodeForPath("type", XPathConstants.STRING, printJobNode);
			type = value != null && !value.isEmpty() ? Integer.parseInt(value) : -1;

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);

		}
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getPages() {
		return pages;
	}

	public Date getDate() {
		return date;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getType() {
		return type;
	}

	@Override
	public String toString() {
		// The date is printed only to the minute, so the seconds parsed from the source are not
		// shown.
		return String.format("id=%s, name=%s, pages=%d, date=%s, status=%d, type=%d", this.id, this.name, this.pages,
				new SimpleDateFormat("dd.MM.yyyy HH:mm").format(this.date), this.status, this.type);
	}
}
