/*
 * Routes socket.io server traffic to IIOSubscriber objects through one registry keyed by server,
 * then by event name. The first subscription to a name on a server attaches a DataListener that
 * posts each incoming string to an Android Handler, where notifySubscriber parses it as JSON and
 * calls that name's subscribers. Connect and disconnect, hooked up by
 * IOServerManager.startDefaultServer, are posted the same way to each distinct subscriber of the
 * default server. Unsubscribing only shrinks lists; listeners stay attached.
 */
package com.drarador.socketio.server;

import android.os.Handler;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.drarador.base.OTJson;
import com.drarador.utils.OTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONValue;

public class IOEventManager implements DisconnectListener, ConnectListener {
	private static class SingletonHolder {
		public static final IOEventManager INSTANCE = new IOEventManager();
	}

	public static IOEventManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Maps server to event name to subscribers, in subscription order and without duplicates;
	 * subscribeEvent adds a server and a name together, and neither key is ever removed.
	 */
	private volatile HashMap<SocketIOServer, HashMap<String, ArrayList<IIOSubscriber>>> mSubscriberMap = 
			new HashMap<SocketIOServer, HashMap<String, ArrayList<IIOSubscriber>>>();
	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
	 * needs a Looper, and every subscriber callback runs on it.
	 */
	private Handler mHandler = new Handler();
	
	private IOEventManager() {
	}

	public void subscribeEvent(final String eventName, IIOSubscriber subscriber, final SocketIOServer server) {
		if (server == null) {
			return;
		}
		
		HashMap<String, ArrayList<IIOSubscriber>> subscriberMap = mSubscriberMap.get(server);
		if (subscriberMap == null) {
			subscriberMap = new HashMap<String, ArrayList<IIOSubscriber>>();
			mSubscriberMap.put(server, subscriberMap);
		}
		
		// A list that already exists is changed in place; a new one is stored below only together
		// with the listener.
		ArrayList<IIOSubscriber> subscribers = subscriberMap.get(eventName);
		if (subscribers == null) {
			subscribers = new ArrayList<IIOSubscriber>();
		}
		
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
		}
		
		// the listener is registered only once per event name and server
		if (!subscriberMap.containsKey(eventName)) {
			// Because unsubscribing leaves the key even when its list is empty, subscribing again
			// reuses that list and adds no second listener.
			subscriberMap.put(eventName, subscribers);
			
			server.addEventListener(eventName, String.class, new DataListener<String>() {

				@Override
				public void onData(final SocketIOClient client, final String data, AckRequest ackSender) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							notifySubscriber(server, client, eventName, data);
						}
					});
				}
			
			});
		}
	}

	public void subscribeEvent(String eventName, IIOSubscriber subscriber) {
		subscribeEvent(eventName, subscriber, IOServerManager.getInstance().getDefaultServer());
	}

	/**
	 * Removes from the live list only; the server listener and the map keys stay. An unknown
	 * server or name, null included, finds no list and nothing happens.
	 */
	public void unSubscribeEvent(String eventName, IIOSubscriber subscriber, SocketIOServer server) {
		ArrayList<IIOSubscriber> subscribers = findSubscriber(server, eventName);
		OTLog.i(this, "unSubscribeEvent " + eventName + subscriber + server + subscribers);

		if (subscribers != null) {
			subscribers.remove(subscriber);
		}
	}

	public void unSubscribeEvent(String eventName, IIOSubscriber subscriber) {
		unSubscribeEvent(eventName, subscriber, IOServerManager.getInstance().getDefaultServer());
	}
	
	/**
	 * Names are gathered from every server's registry, but removal targets only the default
	 * server; a name the default server lacks finds no list there.
	 */
	public void unSubscribeAllEventFromDefaultServer(IIOSubscriber subscriber) {
		List<String> eventNames = findEventNameBySubscriber(subscriber);
		for (String eventName : eventNames) {
			unSubscribeEvent(eventName, subscriber);
		}
	}

	/**
	 * Data plus callback goes to each client with an ack, data alone is broadcast as its
	 * toString() text, otherwise only the name is sent and any callback is left out.
	 */
	public void sendBroadcastEvent(SocketIOServer server, IOEvent ioEvent) {
		OTLog.i(this, "sendBroadcastEvent " + ioEvent.toString());

		if (ioEvent.data != null && ioEvent.callback != null) {
			// The broadcast overload would send the callback as data, so each client is asked for the ack.
			for (SocketIOClient client : server.getAllClients()) {
				client.sendEvent(ioEvent.name, ioEvent.callback, ioEvent.data.toString());
			}
		} else if (ioEvent.data != null) {
			server.getBroadcastOperations().sendEvent(ioEvent.name,
					ioEvent.data.toString());
		} else {
			server.getBroadcastOperations().sendEvent(ioEvent.name);
		}

	}
	
	public void sendBroadcastEvent(IOEvent ioEvent) {
		sendBroadcastEvent(IOServerManager.getInstance().getDefaultServer(), ioEvent);
	}

	@Override
	public void onConnect(SocketIOClient client) {
		OTLog.i(this, "connected");
		notifyConnection(client, true);
	}

	@Override
	public void onDisconnect(SocketIOClient client) {
		OTLog.i(this, "onDisconnect");
		notifyConnection(client, false);
	}

	/**
	 * These listeners are added to the default server only; each of its subscribers is told once,
	 * on the handler thread.
	 */
	private void notifyConnection(final SocketIOClient client, final boolean connected) {
		final SocketIOServer server = IOServerManager.getInstance().getDefaultServer();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Example: A subscribed to "x" and "y" and B subscribed to "y" yields a list
				// holding A and B once each, so A gets one call, not two.
				List<IIOSubscriber> subscribers = findSubscriber(server);
				if (subscribers == null) {
					return;
				}
				for (IIOSubscriber subscriber : subscribers) {
					if (connected) {
						subscriber.IOConnect(server, client);
					} else {
						subscriber.IODisconnect(server, client);
					}
				}
			}
		});
	}

	/**
	 * Runs on the handler thread; null data is logged and still delivered, as an empty wrapper.
	 */
	private void notifySubscriber(SocketIOServer server, SocketIOClient client, String eventName, String data) {
		OTLog.i(this, "notifySubscriber :" + eventName);

		if (data == null) {
			OTLog.i(this, "notify subscriber event data is null" + server.toString() + client.toString() + eventName + data);
		}
		
		ArrayList<IIOSubscriber> subscribers = findSubscriber(server, eventName);
		if (subscribers != null) {
			OTJson retData = null;
			if (data != null) {
				// Unparseable text yields null from JSONValue.parse and is delivered as an empty
				// wrapper.
				retData = OTJson.createJson(JSONValue.parse(data));
			}
			
			// Null data takes this branch too, so both cases arrive as the same empty-map wrapper.
			if (retData == null) {
				retData = OTJson.createJson(new HashMap<String, Object>());
			}
			// Iterates a copy, so a callback may subscribe or unsubscribe on this thread.
			for (IIOSubscriber subscriber : new ArrayList<IIOSubscriber>(subscribers)) {
				subscriber.IOReceiveEvent(server, client, eventName, retData);
			}
		} else {
			OTLog.i(this, "notify subscriber can't find match" + server.toString() + client.toString() + eventName + data);
		}
	}


	/**
	 * Returns the stored list itself, not a copy, so unSubscribeEvent can remove from it; null if
	 * the server or the name is unknown.
	 */
	private ArrayList<IIOSubscriber> findSubscriber(SocketIOServer server, String eventName) {
		HashMap<String, ArrayList<IIOSubscriber>> subscriberMap;
		subscriberMap = mSubscriberMap.get(server);

		if (subscriberMap == null) {
			return null;
		}

		ArrayList<IIOSubscriber> subscribeArray = subscriberMap.get(eventName);
		if (subscribeArray == null) {
			return null;
		}

		return subscribeArray;
	}

	/**
	 * Builds a fresh union across all event names, dropping repeats by equals; an empty list comes
	 * back if every list was emptied.
	 */
	private List<IIOSubscriber> findSubscriber(SocketIOServer server) {
		HashMap<String, ArrayList<IIOSubscriber>> subscriberMap;
		subscriberMap = mSubscriberMap.get(server);

		if (subscriberMap == null) {
			return null;
		}

		List<IIOSubscriber> subscribeArray = new ArrayList<IIOSubscriber>();
		for (ArrayList<IIOSubscriber> subList : subscriberMap.values()) {
			for ( IIOSubscriber sub: subList) {
				if (!subscribeArray.contains(sub)) {
					subscribeArray.add(sub);
				}
			}
		}

		return subscribeArray;
	}

	private List<String> findEventNameBySubscriber(IIOSubscriber subscriber) {
		List<String> eventNames = new ArrayList<String>();
		for (HashMap<String, ArrayList<IIOSubscriber>> subscriberMap : mSubscriberMap.values()) {
			for (String name : subscriberMap.keySet()) {
				ArrayList<IIOSubscriber> subscribers = subscriberMap.get(name);
				if (subscribers != null && subscribers.contains(subscriber) &&
						!eventNames.contains(name)) {
					eventNames.add(name);
				}
			}
		}
		return eventNames;
	}
}
