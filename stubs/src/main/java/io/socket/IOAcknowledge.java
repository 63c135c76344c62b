// Stand-in for the socket.io Java client's acknowledgement callback: named as a type only.
package io.socket;

/**
 * Answers an event that asked for an acknowledgement.
 */
public interface IOAcknowledge {
	void ack(Object... args);
}
