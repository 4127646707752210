/*
 * Stand-in for the com.app1580 kit's HttpError: a failed API answer (its message, status and the
 * whole response text) or a failed connection (status "0", response "{}").
 */
package com.app1580.kits.http;

public class HttpError {
	private final String message;
	private final String status;
	private final String response;

	public HttpError(String message, String status, String response) {
		this.message = message;
		this.status = status;
		this.response = response;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public String getResponse() {
		return response;
	}
}
