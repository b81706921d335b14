// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The websockets. general.ws (?userId&mobile) gets tagged pushes {tag, <tag>:[...]}; echo.ws
 * (?userId&mobile&friendId) gets the chat messages of that friend as an array, newest first. Frames
 * are sealed with the user's session key. A chat message that cannot be delivered waits for the next
 * connection; "record" and "bespoke" pushes carry every item still outstanding, newest first.
 */
final class Hub {
	private final Store store;
	private final List<Sock> socks = new ArrayList<Sock>();
	/** userId -> chat messages not yet delivered */
	private final Map<String, List<Store.Msg>> waitingChats = new HashMap<String, List<Store.Msg>>();
	/** userId -> tag -> items outstanding until the user lists them ("record", "bespoke"), oldest first */
	private final Map<String, Map<String, List<JsonObject>>> outstanding = new HashMap<String, Map<String, List<JsonObject>>>();

	Hub(Store store) {
		this.store = store;
	}

	/** One open websocket; friendId is null on general.ws. */
	final class Sock extends NanoWSD.WebSocket {
		final String userId, mobile, friendId;
		final boolean echo;

		Sock(IHTTPSession s) {
			super(s);
			Map<String, String> q = s.getParms();
			userId = q.get("userId");
			mobile = q.get("mobile");
			echo = s.getUri().endsWith("/echo.ws");
			friendId = echo ? q.get("friendId") : null;
		}

		@Override
		protected void onOpen() {
			synchronized (store) {
				Store.Person u = userId == null ? null : store.users.get(userId);
				boolean known = u != null && u.mobile.equals(mobile) && (echo ? friendId != null
						: getHandshakeRequest().getUri().endsWith("/general.ws"));
				if (!known) {
					try {
						close(CloseCode.PolicyViolation, "unknown user", false);
					} catch (IOException e) {
						// already gone
					}
					return;
				}
				socks.add(this);
				opened(this);
			}
		}

		@Override
		protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
			synchronized (store) {
				socks.remove(this);
			}
		}

		@Override
		protected void onMessage(WebSocketFrame frame) {
			// the chat screen sends empty heartbeats; nothing else comes in
		}

		@Override
		protected void onPong(WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException e) {
			synchronized (store) {
				socks.remove(this);
			}
		}

		/** Sends json sealed with the user's session key; false when it could not. */
		boolean sendJson(JsonElement json) {
			String key = store.keyOf(userId);
			if (key == null || !isOpen()) {
				return false;
			}
			try {
				send(Wire.encrypt(json.toString(), key));
				return true;
			} catch (IOException e) {
				socks.remove(this);
				return false;
			}
		}
	}

	/**
	 * Adds an item outstanding under tag and pushes all of that tag's outstanding items to the user's
	 * general.ws (the app counts them); a new connection gets them too.
	 */
	void push(String userId, String tag, JsonObject item) {
		Map<String, List<JsonObject>> byTag = outstanding.get(userId);
		if (byTag == null) {
			outstanding.put(userId, byTag = new HashMap<String, List<JsonObject>>());
		}
		if (!byTag.containsKey(tag)) {
			byTag.put(tag, new ArrayList<JsonObject>());
		}
		byTag.get(tag).add(item);
		sendGeneral(userId, tag, newestFirst(byTag.get(tag)));
	}

	/** The user has listed what is under tag: none of it is outstanding any more. */
	void seen(String userId, String tag) {
		Map<String, List<JsonObject>> byTag = outstanding.get(userId);
		if (byTag != null) {
			byTag.remove(tag);
		}
	}

	private static JsonArray newestFirst(List<JsonObject> items) {
		JsonArray out = new JsonArray();
		Wire.newestFirst(items).forEach(out::add);
		return out;
	}

	/** Tells the user about every friend request waiting for them (the app shows their count). */
	void newFriends(String userId) {
		JsonArray items = store.newFriends(userId);
		if (items.size() > 0) {
			sendGeneral(userId, "newfriend", items);
		}
	}

	/**
	 * Delivers a chat message once: to the receiver's open chat with the sender (echo.ws), else over
	 * general.ws, else it waits for the receiver's next connection.
	 */
	void chat(Store.Msg m) {
		JsonArray one = new JsonArray();
		one.add(echoItem(m));
		for (Sock s : new ArrayList<Sock>(socks)) {
			if (s.echo && s.userId.equals(m.to) && s.friendId.equals(m.from) && s.sendJson(one)) {
				return;
			}
		}
		JsonArray general = new JsonArray();
		general.add(generalItem(m));
		if (!sendGeneral(m.to, "chat", general)) {
			List<Store.Msg> list = waitingChats.get(m.to);
			if (list == null) {
				waitingChats.put(m.to, list = new ArrayList<Store.Msg>());
			}
			list.add(m);
		}
	}

	private boolean sendGeneral(String userId, String tag, JsonArray items) {
		JsonObject frame = Wire.of("tag", tag);
		frame.add(tag, items);
		boolean sent = false;
		for (Sock s : new ArrayList<Sock>(socks)) {
			if (!s.echo && s.userId.equals(userId)) {
				sent |= s.sendJson(frame);
			}
		}
		return sent;
	}

	/** Hands a new connection what has been waiting for it. */
	private void opened(Sock s) {
		List<Store.Msg> list = waitingChats.get(s.userId);
		if (s.echo) {
			JsonArray items = new JsonArray();
			List<Store.Msg> fromFriend = new ArrayList<Store.Msg>();
			for (Store.Msg m : list == null ? new ArrayList<Store.Msg>() : Wire.newestFirst(list)) {
				if (m.from.equals(s.friendId)) {
					items.add(echoItem(m));
					fromFriend.add(m);
				}
			}
			if (items.size() > 0 && s.sendJson(items)) {
				list.removeAll(fromFriend);
			}
			return;
		}
		if (list != null && !list.isEmpty()) {
			JsonArray items = new JsonArray();
			for (Store.Msg m : list) {
				items.add(generalItem(m));
			}
			if (sendGeneral(s.userId, "chat", items)) {
				list.clear();
			}
		}
		Map<String, List<JsonObject>> byTag = outstanding.get(s.userId);
		if (byTag != null) {
			for (Map.Entry<String, List<JsonObject>> e : byTag.entrySet()) {
				sendGeneral(s.userId, e.getKey(), newestFirst(e.getValue()));
			}
		}
		newFriends(s.userId);
	}

	/** echo.ws form: the message itself, flat, with date, icon, realName and the sender's id. */
	private JsonObject echoItem(Store.Msg m) {
		Store.Person from = store.users.get(m.from);
		JsonObject o = m.content.deepCopy();
		Wire.put(o, "date", m.date, "friendId", m.from);
		if (!o.has("icon")) {
			o.addProperty("icon", from == null ? "" : from.head());
		}
		if (!o.has("realName")) {
			o.addProperty("realName", from == null ? "" : from.name());
		}
		return o;
	}

	/** general.ws form: {friendId, realName, date, content:{...}}. */
	private JsonObject generalItem(Store.Msg m) {
		Store.Person from = store.users.get(m.from);
		JsonObject o = Wire.of("friendId", m.from, "realName", from == null ? "" : from.name(), "date", m.date);
		o.add("content", echoItem(m));
		return o;
	}
}
