/*
 * Runs the default socket.io server on loopback and talks to it with a real client. It checks
 * subscriber calls on connect, on an event and on disconnect, a broadcast the client receives, and
 * a broadcast whose acknowledgement comes back from the client. Replies cross threads, so they
 * pass through blocking queues polled with timeouts; subscriber calls also need the Robolectric
 * main looper turned, which next does. The port and the server manager are static, so finally
 * stops every server and sets the port back to 8888.
 */
package com.drarador.socketio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.drarador.base.OTJson;
import com.drarador.socketio.server.IIOSubscriber;
import com.drarador.socketio.server.IOEvent;
import com.drarador.socketio.server.IOEventManager;
import com.drarador.socketio.server.IOServerManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the default server on a free loopback port and talks to it with a socket.io client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IOServerManagerTest {

	@Test
	public void connectEventBroadcastAckAndDisconnect() throws Exception {
		// Port 0 lets the system choose a free port; the probe is closed so the server can bind
		// it.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();

		final BlockingQueue<Object> received = new ArrayBlockingQueue<Object>(10);
		IIOSubscriber subscriber = new IIOSubscriber() {
			@Override
			public void IOConnect(SocketIOServer server, SocketIOClient client) {
				received.add("connect");
			}

			@Override
			public void IODisconnect(SocketIOServer server, SocketIOClient client) {
				received.add("disconnect");
			}

			@Override
			public void IOReceiveEvent(SocketIOServer server, SocketIOClient client, String name, Object data) {
				received.add(data);
			}
		};

		// leaves at its first event, inside the callback, ahead of the subscriber above
		IIOSubscriber once = new IIOSubscriber() {
			@Override
			public void IOConnect(SocketIOServer server, SocketIOClient client) {
			}

			@Override
			public void IODisconnect(SocketIOServer server, SocketIOClient client) {
			}

			@Override
			public void IOReceiveEvent(SocketIOServer server, SocketIOClient client, String name, Object data) {
				// Removing itself changes the "hello" list during its own dispatch; the data
				// assertion below checks that subscriber still receives the event.
				IOEventManager.getInstance().unSubscribeEvent("hello", this);
			}
		};

		// Set before the server starts, so the default server listens on the probed port the
		// client dials.
		IOServerManager.DefaultServerPort = port;
		IOServerManager.getInstance().startDefaultServer();
		Socket socket = null;
		try {
			IOEventManager.getInstance().subscribeEvent("hello", once);
			IOEventManager.getInstance().subscribeEvent("hello", subscriber);

			IO.Options options = new IO.Options();
			// forceNew gives this socket its own manager instead of one cached for the same URL;
			// the short delay makes retries quick if the first attempt fails.
			options.forceNew = true;
			options.reconnectionDelay = 100;
			socket = IO.socket("http://127.0.0.1:" + port, options);
			final BlockingQueue<Object> clientGot = new ArrayBlockingQueue<Object>(10);
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					clientGot.add("connected");
				}
			});
			socket.on("news", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					clientGot.add(args[0]);
				}
			});
			// When the sender wants an acknowledgement, the last argument is the Ack; "ready?" is
			// answered "yes ready?", which the ask test expects.
			socket.on("ask", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					((Ack) args[args.length - 1]).call("yes " + args[0]);
				}
			});
			socket.connect();
			// A poll returns null after 10 s, so a missing connect fails the assertion instead of
			// hanging.
			assertEquals("connected", clientGot.poll(10, TimeUnit.SECONDS));
			// the subscriber is called on the main looper, once for each event
			assertEquals("connect", next(received));

			// The payload goes out as JSON text and reaches the subscriber as OTJson, where
			// "count" reads back as 3.
			socket.emit("hello", "{\"count\":3}");
			Object data = next(received);
			assertTrue(data instanceof OTJson);
			assertEquals(3, ((OTJson) data).getIntForKey("count"));

			IOEvent news = new IOEvent();
			news.name = "news";
			news.data = "today";
			// The broadcast goes to every connected client; the only one here gets "today" through
			// its "news" listener.
			IOEventManager.getInstance().sendBroadcastEvent(news);
			assertEquals("today", clientGot.poll(10, TimeUnit.SECONDS));

			final BlockingQueue<String> acks = new ArrayBlockingQueue<String>(10);
			IOEvent ask = new IOEvent();
			ask.name = "ask";
			ask.data = "ready?";
			// String.class tells the server how to read the client's reply before onSuccess hands
			// it to the queue.
			ask.callback = new AckCallback<String>(String.class) {
				@Override
				public void onSuccess(String result) {
					acks.add(result);
				}
			};
			IOEventManager.getInstance().sendBroadcastEvent(ask);
			assertEquals("yes ready?", acks.poll(10, TimeUnit.SECONDS));

			socket.disconnect();
			assertEquals("disconnect", next(received));
			// After the disconnect nothing more arrives within about 2 s, so the disconnect was
			// reported once.
			assertNull(next(received));

			// The event manager is a singleton, so the subscriber is removed to keep it from
			// outliving this test.
			IOEventManager.getInstance().unSubscribeEvent("hello", subscriber);
		} finally {
			if (socket != null) {
				socket.close();
			}
			IOServerManager.getInstance().stopAllServer();
			IOServerManager.DefaultServerPort = 8888;
		}
		assertNull(IOServerManager.getInstance().getDefaultServer());
	}

	/** Turns the main looper until the subscriber records something, for up to 2 s. */
	private static Object next(BlockingQueue<Object> received) throws InterruptedException {
		// Each of up to 100 rounds runs the callbacks posted to the main looper and then waits 20
		// ms on the queue, about 2 s in all; null means nothing arrived.
		Object got = null;
		for (int i = 0; i < 100 && got == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			got = received.poll(20, TimeUnit.MILLISECONDS);
		}
		return got;
	}
}
