package com.peltevex.mobilegateway.connectivity.result;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Reply whose payload is a single printer.
 */
public class XmlResultPrinter extends XmlResult {

	private Logger log = LoggerFactory.getLogger(getClass());

	public XmlResultPrinter(String xmlString) throws XmlResultParseException {
		super(xmlString);

	}

	public static XmlResultPrinter resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultPrinter(xmlString);
	}

	/**
	 * Returns printer defined in the <printer> node of <result> node
	 *
	 * @return Printer, or null if the result does not contain a printer
	 * @throws XmlResultParseException
	 */
	public Printer getPrinter() throws XmlResultParseException {
		Printer printer = null;

		Node result = getResultNode();
		try {
			// NODE returns the first <printer> anywhere in the document, since // starts at the
			// root. No match gives null, and the method then returns null.
			Node printerNode = (Node) XmlResult.extractNodeForPath("//printer", XPathConstants.NODE, result);
			if (printerNode != null) {
				printer = Printer.printerFromXmlNode(printerNode);
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);

		}
		return printer;

	}
}
