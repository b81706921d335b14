// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Everything the server knows, kept in memory while it runs. Callers hold the store's lock. */
final class Store {
	static final String FRIENDS = "我的好友";
	static final String DOCTORS = "我的医生";
	static final String[] PROFILE = { "realName", "nickName", "head", "sex", "birthday", "province", "city",
			"district" };
	static final String[] DOCTOR_INFO = { "hospital", "dept", "title", "academicDegree", "educationBg",
			"academicAch", "deptSurvey" };

	/** An account. */
	static final class Person {
		String userId, mobile, password, userType, openId, status = "0";
		final Map<String, String> info = new LinkedHashMap<String, String>();
		/** doctors only */
		JsonObject doctorInfo;
		final LinkedHashMap<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		/** doctor friend id -> "1" may see my data, "0" may not (absent counts as "1") */
		final Map<String, String> access = new HashMap<String, String>();

		boolean isDoctor() {
			return "1".equals(userType);
		}

		String name() {
			return info.get("realName");
		}

		String head() {
			return info.get("head");
		}

		/** The user record; self adds openId. A doctor's record also has doctorInfo and status. */
		JsonObject record(boolean self) {
			JsonObject o = Wire.of("userId", userId);
			for (String k : PROFILE) {
				o.addProperty(k, info.get(k));
			}
			Wire.put(o, "mobile", mobile, "userType", userType);
			if (self) {
				o.addProperty("openId", openId);
			}
			if (doctorInfo != null) {
				o.add("doctorInfo", doctorInfo.deepCopy());
				o.addProperty("status", status);
			}
			return o;
		}

		/** Whole years since birthday ("y-M-d"), "" when unknown. */
		String age() {
			try {
				String[] d = info.get("birthday").split("[- ]");
				LocalDate born = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
				return String.valueOf(Period.between(born, LocalDate.now()).getYears());
			} catch (RuntimeException e) {
				return "";
			}
		}

		boolean hasFriend(String id) {
			for (List<String> members : groups.values()) {
				if (members.contains(id)) {
					return true;
				}
			}
			return false;
		}

		void addFriend(String group, String id) {
			if (!hasFriend(id)) {
				List<String> members = groups.get(group);
				if (members == null) {
					groups.put(group, members = new ArrayList<String>());
				}
				members.add(id);
			}
		}

		void removeFriend(String id) {
			for (List<String> members : groups.values()) {
				members.remove(id);
			}
		}
	}

	/** A friend request waiting for an answer. */
	static final class Request {
		final String from, to, groupName, note;

		Request(String from, String to, String groupName, String note) {
			this.from = from;
			this.to = to;
			this.groupName = groupName;
			this.note = note;
		}
	}

	/** A chat message: content is what the sender's app built (txt, imageUrl or voiceUrl...). */
	static final class Msg {
		final String from, to, date;
		final JsonObject content;

		Msg(String from, String to, String date, JsonObject content) {
			this.from = from;
			this.to = to;
			this.date = date;
			this.content = content;
		}
	}

	/** A doctor's case file about a patient, with its visits (courses), oldest first. */
	static final class Rec {
		String recordsId, userId, doctorId, createDate;
		final List<JsonObject> courses = new ArrayList<JsonObject>();
	}

	final Map<String, Person> users = new LinkedHashMap<String, Person>();
	/** session key -> userId, oldest first */
	final Map<String, String> sessions = new LinkedHashMap<String, String>();
	/** keys of ended sessions: they still open requests, which are then told to log in again */
	final List<String> endedKeys = new ArrayList<String>();
	final Map<String, String> codes = new HashMap<String, String>();
	final List<Request> requests = new ArrayList<Request>();
	final List<Msg> chats = new ArrayList<Msg>();
	/** least recently changed first */
	final List<Rec> records = new ArrayList<Rec>();
	final List<JsonObject> healthRecords = new ArrayList<JsonObject>();
	final List<JsonObject> bespokes = new ArrayList<JsonObject>();
	final List<JsonObject> feedback = new ArrayList<JsonObject>();
	private long nextId = 10001;

	String newId() {
		return String.valueOf(nextId++);
	}

	Person addUser(String mobile, String password, String realName, String userType) {
		Person u = new Person();
		u.userId = newId();
		u.mobile = mobile;
		u.password = password;
		u.userType = userType;
		u.openId = Wire.random(24);
		for (String k : PROFILE) {
			u.info.put(k, "");
		}
		u.info.put("realName", realName);
		if (u.isDoctor()) {
			u.doctorInfo = new JsonObject();
			for (String k : DOCTOR_INFO) {
				u.doctorInfo.addProperty(k, "");
			}
		}
		u.groups.put(FRIENDS, new ArrayList<String>());
		u.groups.put(DOCTORS, new ArrayList<String>());
		users.put(u.userId, u);
		return u;
	}

	Person byMobile(String mobile) {
		for (Person u : users.values()) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	Person user(String id) throws Wire.Fail {
		Person u = users.get(id);
		if (u == null) {
			throw new Wire.Fail("用户不存在");
		}
		return u;
	}

	String login(Person u) {
		String key = Wire.random(16);
		sessions.put(key, u.userId);
		return key;
	}

	/** The user's newest session key, or null. */
	String keyOf(String userId) {
		String key = null;
		for (Map.Entry<String, String> e : sessions.entrySet()) {
			if (e.getValue().equals(userId)) {
				key = e.getKey();
			}
		}
		return key;
	}

	/** Keys to try on a request: sessions, newest first, then ended ones, then the pre-login keys. */
	List<String> keys() {
		List<String> keys = Wire.newestFirst(new ArrayList<String>(sessions.keySet()));
		keys.addAll(endedKeys);
		keys.addAll(Wire.PRE_LOGIN_KEYS);
		return keys;
	}

	/** The requests waiting for userId, in the form general.ws pushes under "newfriend". */
	JsonArray newFriends(String userId) {
		JsonArray out = new JsonArray();
		for (Request r : Wire.newestFirst(requests)) {
			Person from = users.get(r.from);
			if (r.to.equals(userId) && from != null) {
				out.add(Wire.of("friendId", from.userId, "realName", from.name(), "head", from.head(), "note",
						r.note, "userType", from.userType, "mobile", from.mobile));
			}
		}
		return out;
	}
}
