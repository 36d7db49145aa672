package com.melreTia.helpers;

/**
 * Outcome of a credentials check. The type is "Success" when MWS answered without an Error,
 * otherwise the Error's Type (such as "Sender").
 */
public class ErrorReport {

	String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
