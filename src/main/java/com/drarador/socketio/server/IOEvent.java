/*
 * Mutable event that IOEventManager.sendBroadcastEvent sends: a name, an optional payload and an
 * optional ack callback.
 */
package com.drarador.socketio.server;

import com.corundumstudio.socketio.AckCallback;

public class IOEvent {

	public String name;
	public Object data;
	public AckCallback callback;
	
	public String toString() {
		return (name + data + callback);
	}
}
