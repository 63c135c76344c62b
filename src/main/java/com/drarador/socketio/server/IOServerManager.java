/*
 * Keeps running socket.io servers in a map keyed by string. startServer stops any server already
 * under the key, records the new one and starts it on its own thread, dropping it from the map if
 * start throws. The default server is the entry under DefaultServerKey, built on DefaultServerPort
 * with IOEventManager as its connect and disconnect listener.
 */
package com.drarador.socketio.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.drarador.utils.OTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class IOServerManager {
	private static class SingletonHolder {
		public static final IOServerManager INSTANCE = new IOServerManager();
	}
	public static IOServerManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Read only when startDefaultServer builds a server, so a change affects later starts only.
	 */
	public static int DefaultServerPort = 8888;
	public static String DefaultServerKey = "default_server";

	private volatile HashMap<String, SocketIOServer> mIOServerMap = new HashMap<String, SocketIOServer>();

	public SocketIOServer findServerByKey(String key) {
		OTLog.i(this, "key " + key);
		
		SocketIOServer retServer = null;
		if (key != null) {
			retServer = mIOServerMap.get(key);
		}

		OTLog.i(this, "server " + retServer);
		
		
		return retServer;
	}
	
	/**
	 * A live view of the map's values; it reflects later starts and stops.
	 */
	public Collection<SocketIOServer> getServers() {
		return mIOServerMap.values();
	}

	/**
	 * The server is in the map before it has started, so lookups can return it while start is
	 * still running or about to fail.
	 */
	public void startServer(final SocketIOServer server, String key) {
		if (server == null) {
			OTLog.i(this, "server should not be null");
			return;
		}
		
		if (key == null) {
			OTLog.i(this, "key should not be null");
			return;
		}

		SocketIOServer oldServer = findServerByKey(key);
		if (oldServer != null) {
			oldServer.stop();
		}

		mIOServerMap.put(key, server);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					server.start();
					OTLog.i(this, "start");
				} catch (Exception e) {
					// a server that cannot listen (its port taken, say) is dropped, so a later start tries again
					mIOServerMap.values().remove(server);
				}
			}
		}).start();
	}
	
	public SocketIOServer getDefaultServer() {
		return findServerByKey(IOServerManager.DefaultServerKey);
	}
	
	/**
	 * Does nothing if any server sits under the default key, even one still starting; call
	 * stopDefaultServer first to replace it.
	 */
	public void startDefaultServer() {
		SocketIOServer oldServer = findServerByKey(IOServerManager.DefaultServerKey);
		if (oldServer != null) {
			OTLog.i(this, "oldServer not null, ignore");
			return;
		}
		
		Configuration config = new Configuration();
		config.setPort(IOServerManager.DefaultServerPort);
		
		SocketIOServer server = new SocketIOServer(config);
		
		// The default server's connect and disconnect events go through IOEventManager to its
		// subscribers.
		server.addConnectListener(IOEventManager.getInstance());
		server.addDisconnectListener(IOEventManager.getInstance());
		
		startServer(server, IOServerManager.DefaultServerKey);

		OTLog.i(this, "default server started");

	}
	
	public void stopAllServer() {
		OTLog.i(this, "stopAllServer :");
		
		// iterate over a copy, stopServer removes entries from the map
		for(String key : new ArrayList<String>(mIOServerMap.keySet())) {
			stopServer(key);
		}
	}
	
	public void stopDefaultServer() {
		stopServer(IOServerManager.DefaultServerKey);
	}
	
	/**
	 * A null or unknown key finds no server and does nothing.
	 */
	public void stopServer(String key) {
		SocketIOServer oldServer = findServerByKey(key);
		if (oldServer != null) {
			OTLog.i(this, "stop server :" + oldServer.toString());

			oldServer.stop();
			mIOServerMap.remove(key);
		}
		
	}
}
