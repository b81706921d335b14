// Stand-in for the Autobahn-style websocket client: hands on to Java-WebSocket and calls the handler on the main thread.
package com.de.tavendo.autobahn;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import android.os.Handler;
import android.os.Looper;

public class WebSocketConnection {

	private final Handler main = new Handler(Looper.getMainLooper());
	private WebSocketClient client;

	/** Opens a new connection (closing any earlier one); events of the old one are no longer reported. */
	public synchronized void connect(String uri, final WebSocketConnectionHandler handler) throws WebSocketException {
		URI u;
		try {
			u = new URI(uri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid address: " + uri);
		}
		if (!"ws".equals(u.getScheme()) && !"wss".equals(u.getScheme())) {
			throw new WebSocketException("unsupported scheme: " + uri);
		}
		// Autobahn's own connect throws a WebSocketException when already connected; this stub
		// instead closes the old client and starts a new one.
		if (client != null) {
			client.close();
		}
		client = new WebSocketClient(u) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				post(this, new Runnable() {
					public void run() {
						handler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				post(this, new Runnable() {
					public void run() {
						handler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onClose(final int code, final String reason, boolean remote) {
				post(this, new Runnable() {
					public void run() {
						handler.onClose(code, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				// Java-WebSocket follows an error with onClose
			}
		};
		client.connect();
	}

	private void post(final WebSocketClient from, final Runnable r) {
		main.post(new Runnable() {
			public void run() {
				synchronized (WebSocketConnection.this) {
					if (from != client) {
						return;
					}
				}
				r.run();
			}
		});
	}

	public synchronized boolean isConnected() {
		return client != null && client.isOpen();
	}

	public synchronized void sendTextMessage(String payload) {
		if (client != null && client.isOpen()) {
			client.send(payload);
		}
	}

	public synchronized void disconnect() {
		if (client != null) {
			client.close();
		}
	}
}
