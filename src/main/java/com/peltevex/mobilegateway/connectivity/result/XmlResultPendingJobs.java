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
 * Reply whose payload is a list of pending jobs.
 */
public class XmlResultPendingJobs extends XmlResult {

	private Logger log = LoggerFactory.getLogger(getClass());

	public XmlResultPendingJobs(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	public static XmlResultPendingJobs resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultPendingJobs(xmlString);
	}

	/**
	 * Returns list of pending jobs defined in the <job> nodes of <result> node
	 *
	 * @return List of pending jobs. Will return an empty list if the result
	 *         does not contain any jobs
	 * @throws XmlResultParseException
	 */
	public List<PendingJob> getPendingJobs() throws XmlResultParseException {
		List<PendingJob> pendingJobs = new ArrayList<PendingJob>();

		Node result = getResultNode();
		try {
			// //job matches every <job> element in the whole document, in document order. No match
			// gives an empty list. Each node is read as a PendingJob, and the first failure aborts
			// the whole list.
			NodeList pendingJobNodes = (NodeList) extractNodeForPath("//job", XPathConstants.NODESET, result);
			for (int i = 0; i < pendingJobNodes.getLength(); i++) {
				PendingJob pendingJob = PendingJob.pendingJobFromXmlNode(pendingJobNodes.item(i));
				pendingJobs.add(pendingJob);
			}

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}

		return pendingJobs;
	}

}
