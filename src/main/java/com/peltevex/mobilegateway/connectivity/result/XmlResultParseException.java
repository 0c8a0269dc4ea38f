package com.peltevex.mobilegateway.connectivity.result;

/**
 * Checked wrapper for parse errors; the cause must be an Exception.
 */
public class XmlResultParseException extends Exception {

	// Constructor that accepts a message
	public XmlResultParseException(String message) {
		super(message);
	}

	// Constructor that accepts a message and a cause
	public XmlResultParseException(String message, Exception e) {
		super(message, e);
	}
}
