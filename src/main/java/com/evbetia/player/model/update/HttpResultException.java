/*
 * Carries an HTTP status, its message and the error body as a checked exception. The exception
 * message joins the message and the body with a space, so a null part appears as "null".
 */
package com.evbetia.player.model.update;

public class HttpResultException extends Exception {

	private static final long serialVersionUID = 1L;

	int httpStatus;
	String errorMessage;
	String errorData;

	public HttpResultException(int httpStatus, String errorMessage, String responseErrorData) {
		super(errorMessage + " " + responseErrorData);
		this.httpStatus = httpStatus;
		this.errorMessage = errorMessage;
		this.errorData = responseErrorData;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorData() {
		return errorData;
	}

	
	
}
