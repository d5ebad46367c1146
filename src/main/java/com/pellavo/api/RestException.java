/*
 * Checked exception for every failure in this API layer; the cause-only constructor reuses the
 * cause's message.
 */
package com.pellavo.api;

public class RestException extends Exception {

	private static final long serialVersionUID = -6439689890581240068L;

	public RestException() {
		super("RestException");
	}

	public RestException(String msg){
		super(msg);
	}

	public RestException(Throwable t){
		super(t.getMessage(), t);
	}

	public RestException(String msg, Throwable cause){
		super(msg, cause);
	}

}
