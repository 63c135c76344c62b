/*
 * Callback contract IOEventManager invokes on its handler thread for client connects, disconnects
 * and named events of a server.
 */
package com.drarador.socketio.server;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

public interface IIOSubscriber {
	public void IOConnect(SocketIOServer server, SocketIOClient client);
	
	public void IODisconnect(SocketIOServer server, SocketIOClient client);
	
	public void IOReceiveEvent(SocketIOServer server, SocketIOClient client, String name, Object data);
}
