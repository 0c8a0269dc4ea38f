package com.peltevex.mobilegateway.connectivity.result;

public class XmlResultUserInfo extends XmlResult {


    public static XmlResultUserInfo resultFromXmlString(String xmlString) throws XmlResultParseException {
        // Escaped markup is unescaped before parsing so embedded elements parse as real elements.
        // A null string throws NullPointerException.
        return new XmlResultUserInfo(xmlString.replaceAll("&lt;", "<").replaceAll("&gt;",">"));
    }

    public XmlResultUserInfo(String xmlString) throws XmlResultParseException {
        super(xmlString);

    }

    public String getUsername() throws XmlResultParseException {
        return getNodeTextInResultNode("username");
    }

    public String getPassword() throws XmlResultParseException {
        return getNodeTextInResultNode("password");
    }


}
