/*
 * Holds print output settings as a mutable Serializable bean: copies, duplex, greyscale and a page
 * range, each starting from a default and changed only through its setter. No setter checks its
 * value, so null or out-of-range numbers are kept exactly as given.
 */
package com.peltevex.mobilegateway.connectivity.request;

import java.io.Serializable;

public class PrintOutputOptions implements Serializable {

	private Integer copies = 1;
	private Integer duplex = 1;
	private Boolean greyScale = false;
	private Integer pageFrom = -1;
	private Integer pageTo = -1;

	public PrintOutputOptions() {
		super();
	}

	public Integer getCopies() {
		return copies;
	}

	public void setCopies(Integer copies) {
		this.copies = copies;
	}

	public Integer getDuplex() {
		return duplex;
	}

	public void setDuplex(Integer duplex) {
		this.duplex = duplex;
	}

	public Boolean getGreyScale() {
		return greyScale;
	}

	public void setGreyScale(Boolean greyScale) {
		this.greyScale = greyScale;
	}

	public Integer getPageFrom() {
		return pageFrom;
	}

	public void setPageFrom(Integer pageFrom) {
		this.pageFrom = pageFrom;
	}

	public Integer getPageTo() {
		return pageTo;
	}

	public void setPageTo(Integer pageTo) {
		this.pageTo = pageTo;
	}

	@Override
	public String toString() {
		// A null number prints as "null" here, while a null greyScale prints as "false" because %b
		// formats a null argument that way.
		return String.format("copies=%d, duplex=%d, greyscale=%b, pageFrom=%d, pageTo=%d", copies, duplex, greyScale,
				pageFrom, pageTo);

	}
}
