// Stand-in for the socket.io Java client's connection type: named as a type only, never used.
package io.socket;

/**
 * A socket.io client connection (type name only).
 */
public class SocketIO {
}
