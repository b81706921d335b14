// Stand-in for the Autobahn-style websocket client's event handler; called on the main thread.
package com.de.tavendo.autobahn;

public class WebSocketConnectionHandler {

	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onClose(int code, String reason) {
	}
}
