package com.elneto.mibaby.bureau.api;

/**
 * A failed server call: TYPE_NETWORK when the server could not be reached, TYPE_HTTP for a bad
 * HTTP status or protocol error. code holds the HTTP status (0 when there is none).
 */
public class AppException extends Exception {

	public static final int TYPE_NETWORK = 1;
	public static final int TYPE_HTTP = 2;

	private final int type;
	private final int code;

	private AppException(int type, int code, String message, Exception cause) {
		super(message, cause);
		this.type = type;
		this.code = code;
	}

	public int getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e.getMessage(), e);
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP, code, "HTTP " + code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP, 0, e.getMessage(), e);
	}
}
