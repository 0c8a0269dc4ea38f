/*
 * Describes a printer by id, name, path and group. A printer is built empty, from three given
 * strings, or from a DOM node whose same-named child elements are read through
 * XmlResult.extractNodeForPath. The node constructor fills the four fields in order through the
 * private parse helpers, and any XPath failure is logged and rethrown as XmlResultParseException.
 * Every helper turns a missing value into "", so a parsed printer holds no null fields.
 */
package com.peltevex.mobilegateway.connectivity.result;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class Printer implements Serializable {

	private Logger log = LoggerFactory.getLogger(getClass());

	private String id = "";
	private String name = "";
	private String path = "";
	private String group = "";

	public Printer() {
		super();
	}

	/**
	 * Stores its arguments as given, nulls included, and always sets group to the empty string.
	 */
	public Printer(String id, String name, String path) {
		super();
		this.id = id;
		this.name = name;
		this.path = path;
		this.group = "";
	}

	public Printer(Node printerNode) throws XmlResultParseException {
		super();
		id = parseId(printerNode);
		name = parseName(printerNode);
		path = parsePath(printerNode);
		group = parseGroup(printerNode);
	}

	public static Printer printerFromXmlNode(Node printerNode) throws XmlResultParseException {
		return new Printer(printerNode);
	}

	private String parseId(Node printerNode) throws XmlResultParseException {
		String id = null;
		try {
			id = (String) XmlResult.extractNodeForPath("id", XPathConstants.STRING, printerNode);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return id != null ? id : "";
	}

	private String parseName(Node printerNode) throws XmlResultParseException {
		String name = null;
		try {
			name = (String) XmlResult.extractNodeForPath("name", XPathConstants.STRING, printerNode);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return name != null ? name : "";
	}

	private String parsePath(Node printerNode) throws XmlResultParseException {
		String path = null;
		try {
			path = (String) XmlResult.extractNodeForPath("path", XPathConstants.STRING, printerNode);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return path != null ? path : "";
	}

	private String parseGroup(Node printerNode) throws XmlResultParseException {
		String group = null;
		try {
			// The group element is optional in the node: without it the printer keeps an empty
			// group, the same value that the three-argument constructor sets.
			group = (String) XmlResult.extractNodeForPath("group", XPathConstants.STRING, printerNode);

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
		return group != null ? group : "";
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getGroup() {
		return group;
	}

	@Override
	public String toString() {
		// All four fields are plain strings, so any null value set through the three-argument
		// constructor prints as "null".
		return String.format("id=%s, name=%s, path=%s, group=%s", this.id, this.name, this.path, this.group);
	}
}
