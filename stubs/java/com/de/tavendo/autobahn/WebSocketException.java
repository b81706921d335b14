// Stand-in for the Autobahn-style websocket client's exception (bad address).
package com.de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
