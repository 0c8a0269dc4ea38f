package com.peltevex.mobilegateway.connectivity.result;

public class XmlResultUserInfo extends XmlResult {


    public static XmlResultUserInfo resultFromXmlString(String xmlString) throws XmlResultParseException {
        // A reply that carries the user's elements as escaped text is parsed again from that text,
        // so embedded elements parse as real elements and escaped characters in values stay as
        // they are. A null string throws NullPointerException.
        XmlResultUserInfo info = new XmlResultUserInfo(xmlString);
        if (!info.isError() && info.getUsername().isEmpty())
            return new XmlResultUserInfo("<result>" + info.getResultString() + "</result>");
        return info;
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
