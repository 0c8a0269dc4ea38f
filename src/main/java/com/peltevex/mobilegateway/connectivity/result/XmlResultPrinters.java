package com.peltevex.mobilegateway.connectivity.result;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reply whose payload is a list of printers.
 */
public class XmlResultPrinters extends XmlResult {

	private Logger log = LoggerFactory.getLogger(getClass());

	public XmlResultPrinters(String xmlString) throws XmlResultParseException {
		super(xmlString);

	}

	public static XmlResultPrinters resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultPrinters(xmlString);
	}

	/**
	 * Returns list of printers defined in the <printer> nodes of <result> node
	 *
	 * @return List of printers. Will return an empty list if the result
	 *         does not contain any printers
	 * @throws XmlResultParseException
	 */
	public List<Printer> getPrinters() throws XmlResultParseException {
		List<Printer> printers = new ArrayList<Printer>();

		Node result = getResultNode();
		try {
			// //printer matches every <printer> element in the whole document, in document order.
			// No match gives an empty list, and the first printer that fails to parse aborts the
			// call.
			NodeList printerNodes = (NodeList) extractNodeForPath("//printer", XPathConstants.NODESET, result);
			for (int i = 0; i < printerNodes.getLength(); i++) {
				Printer printer = Printer.printerFromXmlNode(printerNodes.item(i));
				printers.add(printer);
			}

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}

		return printers;
	}

}
