/*
 * Stand-in for the school server: an API failure, answered as {"data":{"errno":N,"msg":"..."}}.
 */
package schoolserver;

/**
 * A failed API call: errno is what the app reads as the error code.
 */
class ApiError extends Exception {
	final int errno;

	ApiError(int errno, String msg) {
		super(msg);
		this.errno = errno;
	}
}
