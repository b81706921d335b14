// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import static stubserver.Wire.id;
import static stubserver.Wire.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** Accounts: codes, register, login, passwords, profile, doctor details, feedback, data access. */
final class AccountActions {
	private AccountActions() {
	}

	static void register(StubServer s) {
		final Store st = s.store;
		Map<String, StubServer.Action> a = s.actions;

		a.put("getVerificationCode", c -> {
			String mobile = str(c.p, "mobile");
			if (!mobile.matches("1\\d{10}")) {
				throw new Wire.Fail("请输入正确的手机号");
			}
			String code = Wire.digits(6);
			st.codes.put(mobile, code);
			System.out.println("SMS to " + mobile + ": " + code);
			return new JsonObject();
		});

		a.put("userRegister", c -> {
			String mobile = str(c.p, "mobile"), password = str(c.p, "password"), name = str(c.p, "realName");
			if (mobile.isEmpty() || password.isEmpty() || name.isEmpty()) {
				throw new Wire.Fail("请填写完整的注册信息");
			}
			checkCode(st, mobile, str(c.p, "identifyingCode"));
			if (st.byMobile(mobile) != null) {
				throw new Wire.Fail("该手机号已注册");
			}
			if (password.length() < 6) {
				throw new Wire.Fail("密码长度不能少于6位");
			}
			st.codes.remove(mobile);
			return st.addUser(mobile, password, name, "1".equals(str(c.p, "userType")) ? "1" : "0").record(true);
		});

		a.put("userLogon", c -> {
			Store.Person u = st.byMobile(str(c.p, "mobile"));
			if (u == null || !u.password.equals(str(c.p, "password"))) {
				throw new Wire.Fail("手机号或密码错误");
			}
			return Wire.of("key", st.login(u), "openId", u.openId);
		});

		a.put("LogonByOpenId", c -> {
			Store.Person me = c.me();
			if (!me.openId.equals(str(c.p, "openId"))) {
				throw new Wire.Fail("登录已失效，请重新登录");
			}
			return me.record(true);
		});

		a.put("getBackPassword", c -> {
			String mobile = str(c.p, "mobile");
			Store.Person u = st.byMobile(mobile);
			if (u == null) {
				throw new Wire.Fail("该手机号未注册");
			}
			checkCode(st, mobile, str(c.p, "vCode"));
			st.codes.remove(mobile);
			u.password = Wire.random(8);
			System.out.println("SMS to " + mobile + ": new password " + u.password);
			return new JsonObject();
		});

		a.put("updatePassword", c -> {
			Store.Person me = c.me();
			String password = str(c.p, "password");
			if (password.length() < 6) {
				throw new Wire.Fail("密码长度不能少于6位");
			}
			me.password = password;
			return new JsonObject();
		});

		a.put("logout", c -> {
			if (st.sessions.remove(c.key) != null) {
				st.endedKeys.add(c.key);
			}
			return new JsonObject();
		});

		// the app's keep-alive: it only tells whether the session still holds
		a.put("getLetters", c -> {
			c.me();
			return new JsonObject();
		});

		a.put("saveFeedback", c -> {
			Store.Person me = c.me();
			String content = str(c.p, "content");
			if (content.isEmpty()) {
				throw new Wire.Fail("内容不能为空");
			}
			st.feedback.add(Wire.of("userId", me.userId, "content", content, "createDate", Wire.now()));
			return new JsonObject();
		});

		// profile fields as sent; a multipart "headImg" becomes the new head picture
		a.put("uptUserInfo", c -> {
			Store.Person me = c.me();
			for (String k : Store.PROFILE) {
				if (c.p.has(k)) {
					me.info.put(k, str(c.p, k));
				}
			}
			String head = c.upload("headImg");
			if (head != null) {
				me.info.put("head", head);
			}
			return me.record(true);
		});

		a.put("saveDoctorInfo", c -> {
			Store.Person me = c.me();
			if (!me.isDoctor()) {
				throw new Wire.Fail("只有医生可以保存认证信息");
			}
			for (String k : Store.DOCTOR_INFO) {
				if (c.p.has(k)) {
					me.doctorInfo.addProperty(k, str(c.p, k));
				}
			}
			return me.doctorInfo.deepCopy();
		});

		// friendId goes out as a number: the privacy screen casts it to Double
		a.put("getUserDataAccess", c -> {
			Store.Person me = c.me();
			JsonArray list = new JsonArray();
			for (List<String> members : me.groups.values()) {
				for (String id : members) {
					Store.Person f = st.users.get(id);
					if (f != null && f.isDoctor()) {
						JsonObject row = new JsonObject();
						row.addProperty("friendId", Long.parseLong(id));
						row.addProperty("permission", me.access.containsKey(id) ? me.access.get(id) : "1");
						list.add(row);
					}
				}
			}
			JsonObject body = new JsonObject();
			body.add("List", list);
			return body;
		});

		a.put("saveUserDataAccess", c -> {
			Store.Person me = c.me();
			String friendId = id(c.p, "friendId"), permission = str(c.p, "permission");
			if (!me.hasFriend(friendId)) {
				throw new Wire.Fail("对方不是您的好友");
			}
			if (!permission.equals("0") && !permission.equals("1")) {
				throw new Wire.Fail("权限值错误");
			}
			me.access.put(friendId, permission);
			return new JsonObject();
		});
	}

	private static void checkCode(Store st, String mobile, String code) throws Wire.Fail {
		if (code.isEmpty() || !code.equals(st.codes.get(mobile))) {
			throw new Wire.Fail("验证码错误");
		}
	}
}
