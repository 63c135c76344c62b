package com.drarador.base;

/**
 * A failed request: code is the server's errno, else the HTTP status, else -1.
 */
public class OTError extends Exception {
	private int mCode;

	public OTError(int code, String message) {
		super(message);
		mCode = code;
	}

	/**
	 * -1 means neither an errno nor an HTTP status was available.
	 */
	public int getCode() {
		return mCode;
	}
}
