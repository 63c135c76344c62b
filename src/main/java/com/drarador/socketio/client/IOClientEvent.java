/*
 * Mutable holder grouping an event name, its payload and an IOAcknowledge callback.
 */
package com.drarador.socketio.client;

import io.socket.IOAcknowledge;

public class IOClientEvent {
	public String name;
	public Object data;
	public IOAcknowledge callback;
}
