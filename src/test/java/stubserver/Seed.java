package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;

/** Puts accounts and friendships straight into the stand-in backend, for tests whose job starts after them. */
public class Seed {

	/** A registered account; returns its userId. */
	public static String user(StubServer server, String mobile, String password, String name, String userType) {
		return server.store.addUser(mobile, password, name, userType).userId;
	}

	/** Makes the two accounts friends, each in the group the app files such a friend under. */
	public static void friends(StubServer server, String mobileA, String mobileB) {
		Store.Person a = server.store.byMobile(mobileA), b = server.store.byMobile(mobileB);
		a.addFriend(b.isDoctor() ? Store.DOCTORS : Store.FRIENDS, b.userId);
		b.addFriend(a.isDoctor() ? Store.DOCTORS : Store.FRIENDS, a.userId);
	}

	/**
	 * Runs one action of the backend as the account with this mobile would (its own session), for the other
	 * side of a job that a test drives through the app; returns the reply body. It opens a new session, so use it
	 * for an account that is not logged in to the app under test.
	 */
	public static JsonElement call(StubServer server, String mobile, String action, JsonObject params) throws Exception {
		String key = server.store.login(server.store.byMobile(mobile));
		StubServer.Call call = server.new Call(params, key, "http://127.0.0.1:" + server.port(),
				Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());
		return server.actions.get(action).run(call);
	}
}
