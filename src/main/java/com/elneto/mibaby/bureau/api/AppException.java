/*
 * Server-call failures are made only through the three factories, since the constructor is
 * private. http(int) carries no cause and a message such as "HTTP 404"; the other two take the
 * cause's message.
 */
package com.elneto.mibaby.bureau.api;

/**
 * A failed server call: the server could not be reached (network), or a bad HTTP status or
 * protocol error (http).
 */
public class AppException extends Exception {

	private AppException(String message, Exception cause) {
		super(message, cause);
	}

	public static AppException network(Exception e) {
		return new AppException(e.getMessage(), e);
	}

	public static AppException http(int code) {
		return new AppException("HTTP " + code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(e.getMessage(), e);
	}
}
