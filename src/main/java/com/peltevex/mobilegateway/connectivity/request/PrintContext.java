package com.peltevex.mobilegateway.connectivity.request;

public enum PrintContext {
	Submit("submit"), Release("release");

	private final String context;

	private PrintContext(String context) {
		this.context = context;
	}

	/**
	 * Returns the name of the context
	 * 
	 * @return Context name
	 */
	public String contextName() {
		// Returns the lower-case value, e.g. "submit", not the constant name from name().
		return this.context;
	}
}
