package stubserver;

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
}
