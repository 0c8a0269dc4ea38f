package com.peltevex.mobilegateway.connectivity.result;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parsed server reply. Its root is either <error>, holding <code> and <msg>, or <result>, holding
 * the payload that subclasses read.
 */
public class XmlResult {
	private Logger log = LoggerFactory.getLogger(getClass());

	protected Document doc;
	protected Node resultNode;
	private String srcXmlString;

	/**
	 * Constructs class from XML string and parses it
	 *
	 * @param xmlString
	 *            XML as string
	 * @throws XmlResultParseException
	 */
	public XmlResult(String xmlString) throws XmlResultParseException {
		// Kept only so that toString can return the unparsed text.
		srcXmlString = xmlString;

		try {
			// Any failure, including a NullPointerException from a null string, is logged and
			// rethrown as XmlResultParseException.
			parse(xmlString);
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}
	}

	public static XmlResult resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResult(xmlString);
	}

	private void parse(String xmlString) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		DocumentBuilder db = dbf.newDocumentBuilder();

		// External entities are replaced by empty content instead of being loaded
		db.setEntityResolver(new EntityResolver() {

			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}

		});

		// The string is parsed as characters, so an encoding named in its XML declaration is ignored.
		doc = db.parse(new InputSource(new StringReader(xmlString)));
	}

	/**
	 * Checks if an <error> root node is present
	 *
	 * @return true, when error is present otherwise false
	 * @throws XmlResultParseException
	 */
	public boolean isError() throws XmlResultParseException {
		boolean isError = false;

		Node error;
		try {
			// Only an <error> element at the document root counts. An XPath failure is logged and
			// reported as false rather than thrown.
			error = (Node) extractNodeForPath("/error", XPathConstants.NODE, doc);

			isError = error != null;

		} catch (XPathExpressionException e) {
			log.error(e.getMessage(), e);
		}

		return isError;
	}

	/**
	 * Returns message within <msg> node
	 *
	 * @return Message
	 * @throws XmlResultParseException
	 */
	public String getErrorMessage() throws XmlResultParseException {
		String msg = "";

		Node error;
		try {
			error = (Node) extractNodeForPath("/error", XPathConstants.NODE, doc);
			if (error != null) {
				String xmlMsg = (String) extractNodeForPath("msg", XPathConstants.STRING, error);
				msg = (xmlMsg != null) ? xmlMsg : "";
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}

		return msg;
	}

	/**
	 * Returns error code with <code> node
	 *
	 * @return Error code
	 * @throws XmlResultParseException
	 */
	public int getErrorCode() throws XmlResultParseException {
		// Stays 0 when there is no <error> root or when its <code> is empty.
		int code = 0;

		Node error;
		try {
			error = (Node) extractNodeForPath("/error", XPathConstants.NODE, doc);
			if (error != null) {
				String xmlCode = (String) extractNodeForPath("code", XPathConstants.STRING, error);
				if (xmlCode != null && !xmlCode.trim().isEmpty()) {
					code = Integer.parseInt(xmlCode.trim());
				}
			}
		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}

		return code;
	}

	/**
	 * Checks if <result> node contains Success
	 * 
	 * @return True if success otherwise false
	 * @throws XmlResultParseException
	 */
	public boolean isSuccess() throws XmlResultParseException {
		// isError must run first. With an <error> root there is no /result node, and
		// getResultString would then dereference null.
		return !isError() && getResultString().equalsIgnoreCase("success");
	}

	/**
	 * Returns <result> node value
	 * 
	 * @return <result> vale
	 * @throws XmlResultParseException
	 */
	public String getResultString() throws XmlResultParseException {
		return getResultNode().getTextContent();
	}

	/**
	 * Returns <result> node
	 * 
	 * @return Node object representing <result>
	 * @throws XmlResultParseException
	 */
	protected Node getResultNode() throws XmlResultParseException {

		// The node is cached after the first lookup. A missing <result> stays null and is searched
		// for again on every call.
		if (resultNode == null) {
			try {
				resultNode = (Node) extractNodeForPath("/result", XPathConstants.NODE, doc);
			} catch (XPathExpressionException e) {
				log.error(e.getMessage());
				throw new XmlResultParseException(e.getMessage(), e);
			}
		}

		return resultNode;
	}

	/**
	 * Finds a node by name within result node and returns its text
	 * content. It performs a recursive find on all sub-nodes.
	 * 
	 * @param nodeName
	 *            Node name which it will be returned the content.
	 * @return Text content of the node searched.
	 * @throws XmlResultParseException
	 */
	protected String getNodeTextInResultNode(String nodeName) throws XmlResultParseException {
		String resultString = "";
		try {
			// A path starting with // searches from the document root, not only under <result>.
			// STRING yields the text of the first match in document order, or "" if there is none.
			resultString = (String) XmlResult.extractNodeForPath("//" + nodeName, XPathConstants.STRING, getResultNode());

		} catch (XPathExpressionException e) {
			log.error(e.getMessage());
			throw new XmlResultParseException(e.getMessage(), e);
		}

		return resultString != null ? resultString : "";
	}

	/**
	 * Extracts given XPath expression in given node.
	 * 
	 * @param xpath
	 *            XPath expression to use for the research.
	 * @param resultType
	 *            Constant of {@link XPathConstants} that is used for XPath
	 *            expression.
	 * @param node
	 *            Node to be used for XPath researc.
	 * @return Result of XPath expression.
	 * @throws XPathExpressionException
	 */

	public static Object extractNodeForPath(String xpath, QName resultType, Object node) throws XPathExpressionException {
		// A new XPath object is built on each call, since XPath instances are not thread-safe and
		// this method is static. The result type decides the empty case: STRING gives "", NODE
		// gives null and NODESET gives an empty list.
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xPath = xPathfactory.newXPath();
		XPathExpression expr = xPath.compile(xpath);

		return expr.evaluate(node, resultType);
	}

	/**
	 * Returns the source XML string.
	 */
	@Override
	public String toString() {
		return srcXmlString;
	}
}
