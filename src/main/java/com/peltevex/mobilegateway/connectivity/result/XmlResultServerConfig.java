/*
 * Reads server settings out of a parsed XML reply. The constructor and the factory pass the string
 * to XmlResult, and each getter evaluates a '//name' XPath expression against the result node as a
 * string. A boolean getter returns Boolean.parseBoolean of that text, so only 'true' in any case
 * gives true, and a missing or empty element falls back to a fixed default that differs from
 * setting to setting. The two enum getters map text onto ReleaseConfig2 or LoginCreateMethod with
 * case-insensitive matches and their own fallbacks. Evaluation errors are logged and rethrown as
 * XmlResultParseException, and nothing is cached, so each call evaluates again.
 */
package com.peltevex.mobilegateway.connectivity.result;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2.ReleaseConfig2;

public class XmlResultServerConfig extends XmlResult {
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * AUTO is returned for the text 'auto' in any case and also when the element is absent; any
     * other non-empty text means MANUAL.
     */
    public enum LoginCreateMethod {AUTO, MANUAL}

    public XmlResultServerConfig(String xmlString) throws XmlResultParseException {
        super(xmlString);

    }

    /**
     * Equivalent to calling the constructor; it adds no checks of its own.
     */
    public static XmlResultServerConfig resultFromXmlString(String xmlString) throws XmlResultParseException {
        return new XmlResultServerConfig(xmlString);
    }

    /**
     * The tag goes into the XPath expression as it is, so a value such as 'a/b' or 'a[1]' is read
     * as a path rather than a name, and invalid syntax ends up as XmlResultParseException. No
     * default is applied: the caller gets the evaluated text directly.
     */
    public String getValueForTag(String tag) throws XmlResultParseException {
        try {
            return (String) extractNodeForPath("//" + tag, XPathConstants.STRING, getResultNode());
        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Defaults to false when the element is absent or empty; text such as 'yes' or '1' also gives
     * false, since parseBoolean accepts only 'true'.
     */
    public boolean isStrictMobileAuth() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//mobilestrictauth", XPathConstants.STRING, getResultNode());

            // A string evaluation of an absent element yields an empty string, and an element that
            // is present but empty gives the same, so both take the default branch.
            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("No such node: mobilestrictauth");
                return false;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Reads the webshowbalance element, not a mobile-prefixed one; absent or empty gives false.
     */
    public boolean isMobileShowBalance() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//webshowbalance", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node webshowbalance doesn't exist!");
                return false;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Defaults to true when absent, so a server that omits the element keeps QR enabled; only
     * explicit text other than 'true', e.g. 'false' or 'no', turns it off.
     */
    public boolean isMobileEnableQr() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//mobileenableqr", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node mobileenableqr doesn't exist!");
                return true;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Absent gives true, while ' true' with surrounding spaces gives false, because parseBoolean
     * does not trim.
     */
    public boolean isMobileShowHistory() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//webshowhistory", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node webshowhistory doesn't exist!");
                return true;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Defaults to false when absent, unlike the show-release and show-history flags.
     */
    public boolean isMobileShowQuickId() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//mobileshowquickid", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node mobileshowquickid doesn't exist!");
                return false;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Absent or empty gives true; any other text except 'true' in any case gives false.
     */
    public boolean isMobileShowRelease() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//mobileshowrelease", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node mobileshowrelease doesn't exist!");
                return true;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Absent or empty gives true; 'TRUE' or 'True' also give true.
     */
    public boolean isMobileShowAdvOptionsOnSubmit() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//mobileshowadvoptionsonsubmit", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node mobileshowadvoptionsonsubmit doesn't exist!");
                return true;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Compares the text case-insensitively against four XmlResultReleaseConfig2 constants in order
     * and returns the first hit. Unmatched text and a missing element both give
     * ReleaseConfig2.None, so a caller cannot tell them apart from the return value.
     */
    public ReleaseConfig2 getPrintMode() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//printmode", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                if (value.equalsIgnoreCase(XmlResultReleaseConfig2.RELEASECONFIG2_DIRECT_AUTH)) {
                    return ReleaseConfig2.Direct_Authentication;
                } else if (value.equalsIgnoreCase(XmlResultReleaseConfig2.RELEASECONFIG2_DIRECT_NOAUTH)) {
                    return ReleaseConfig2.Direct_NoAuthentication;
                } else if (value.equalsIgnoreCase(XmlResultReleaseConfig2.RELEASECONFIG2_PRIVACY_AUTH)) {
                    return ReleaseConfig2.Privacy_Authentication;
                } else if (value.equalsIgnoreCase(XmlResultReleaseConfig2.RELEASECONFIG2_PRIVACY_RELEASECODE)) {
                    return ReleaseConfig2.Privacy_ReleaseCode;
                } else {
                    return ReleaseConfig2.None;
                }
            } else {
                log.debug("Node printmode doesn't exist!");
                return ReleaseConfig2.None;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Login creation is on by default: absent or empty gives true.
     */
    public boolean isLoginCreateEnabled() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//logincreateenabled", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node logincreateenabled doesn't exist!");
                return true;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * An e-mail is required by default: absent or empty gives true.
     */
    public boolean isLoginCreateRequireEmail() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//logincreaterequireemail", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node logincreaterequireemail doesn't exist!");
                return true;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    /**
     * Stays off unless the element holds 'true' in any case; absent or empty gives false.
     */
    public boolean isMdmAllowed() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//mdmallowed", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                return Boolean.parseBoolean(value);
            } else {
                log.debug("Node mdmallowed doesn't exist!");
                return false;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

    public LoginCreateMethod getLoginCreateMethod() throws XmlResultParseException {
        try {
            String value = (String) extractNodeForPath("//logincreatemethod", XPathConstants.STRING, getResultNode());

            if (value != null && !value.isEmpty()) {
                // Only the whole text 'auto', ignoring case, matches; 'automatic' or ' auto' with
                // spaces fall through to MANUAL.
                if (value.equalsIgnoreCase("auto")) {
                    return LoginCreateMethod.AUTO;
                } else {
                    return LoginCreateMethod.MANUAL;
                }
            } else {
                log.debug("Node logincreatemethod doesn't exist!");
                // A missing element gives AUTO, the same result as an explicit 'auto'.
                return LoginCreateMethod.AUTO;
            }

        } catch (XPathExpressionException e) {
            log.error(e.getMessage());
            throw new XmlResultParseException(e.getMessage(), e);
        }
    }

}
