/*
 * Maps the text of the root <result> element to a ReleaseConfig2 value by comparing it
 * case-insensitively with the string constants. Text that matches none of the compared constants,
 * "none" included, maps to None.
 */
package com.peltevex.mobilegateway.connectivity.result;

/**
 * Result Wrapper for Release Config 2
 *
 *     <result>privacy-releasecode</result>
 *
 */
public class XmlResultReleaseConfig2 extends XmlResult {

	public enum ReleaseConfig2 {
		None, Privacy_ReleaseCode, Privacy_Authentication, Direct_Authentication, Direct_NoAuthentication
	}

	public static String RELEASECONFIG2_NONE = "none";
	public static String RELEASECONFIG2_PRIVACY_RELEASECODE = "privacy-releasecode";
	public static String RELEASECONFIG2_PRIVACY_AUTH = "privacy-authentication";
	public static String RELEASECONFIG2_DIRECT_AUTH = "direct-authentication";
	public static String RELEASECONFIG2_DIRECT_NOAUTH = "direct-noauthentication";

	public XmlResultReleaseConfig2(String xmlString) throws XmlResultParseException {
		super(xmlString);
	}

	public static XmlResultReleaseConfig2 resultFromXmlString(String xmlString) throws XmlResultParseException {
		return new XmlResultReleaseConfig2(xmlString);
	}

	/**
	 * Returns Release Config 2 parsed from the <result> value
	 * 
	 * @return ReleaseConfig2 Enum
	 * 
	 * @throws XmlResultParseException
	 */
	public ReleaseConfig2 getReleaseConfig2() throws XmlResultParseException {
		ReleaseConfig2 releaseConfig2 = ReleaseConfig2.None;

		// The text is compared without trimming, so whitespace around the value inside <result>
		// makes it match nothing, and the method returns None.
		String config2String = getResultString();

		// Each branch tests a different constant, so at most one can match, and the order of the
		// branches does not change the result.
		if (config2String.equalsIgnoreCase(RELEASECONFIG2_DIRECT_AUTH)) {
			releaseConfig2 = ReleaseConfig2.Direct_Authentication;

		} else if (config2String.equalsIgnoreCase(RELEASECONFIG2_DIRECT_NOAUTH)) {
			releaseConfig2 = ReleaseConfig2.Direct_NoAuthentication;

		} else if (config2String.equalsIgnoreCase(RELEASECONFIG2_PRIVACY_AUTH)) {
			releaseConfig2 = ReleaseConfig2.Privacy_Authentication;

		} else if (config2String.equalsIgnoreCase(RELEASECONFIG2_PRIVACY_RELEASECODE)) {
			// For example, "Privacy-ReleaseCode" equals RELEASECONFIG2_PRIVACY_RELEASECODE when
			// case is ignored, so it selects Privacy_ReleaseCode.
			releaseConfig2 = ReleaseConfig2.Privacy_ReleaseCode;

		}

		return releaseConfig2;
	}

}
