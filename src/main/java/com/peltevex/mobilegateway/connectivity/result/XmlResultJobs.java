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
 * Reply whose payload is a list of print jobs.
 */
public class XmlResultJobs extends XmlResult {

	private Logger log = LoggerFactory.getLogger(getClass());

	public XmlResultJobs(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	public static XmlResultJobs resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultJobs(xmlString);
	}

	/**
	 * Returns list of print jobs defined in the <job> nodes of <result> node
	 *
	 * @return List of print jobs. Will return an empty list if the result
	 *         does not contain any jobs
	 * @throws XmlResultParseException
	 */
	public List<PrintJob> getJobs() throws XmlResultParseException {
		List<PrintJob> printJobs = new ArrayList<PrintJob>();

		Node result = getResultNode();
		try {
			// //job matches every <job> element in the whole document, in document order. No match
			// gives an empty list, and one job that fails to parse fails the whole call.
			NodeList printJobNodes = (NodeList) extractNodeForPath("//job", XPathConstants.NODESET, result);
			for (int i = 0; i < printJobNodes.getLength(); i++) {
				PrintJob printJob = PrintJob.printJobFromXmlNode(printJobNodes.item(i));
				printJobs.add(printJob);
			}

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}

		return printJobs;
	}

}
