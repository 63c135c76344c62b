/*
 * Callback contract for a socket.io client: connection, disconnection and each named event arrive
 * with the SocketIO instance.
 */
package com.drarador.socketio.client;

import com.drarador.base.OTJson;

import io.socket.SocketIO;

public interface IIOClientSubscriber {
	public static String connect = "connect";
	public static String disconnect = "disconnect";

	public void IOConnect(SocketIO socket);
	
	public void IODisconnect(SocketIO socket);
	
	public void IOReceiveEvent(SocketIO socket, String name,
			OTJson data);
		
	
}
