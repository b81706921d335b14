// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import static stubserver.Wire.id;
import static stubserver.Wire.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Friends: groups, search by mobile, requests and answers, moving and deleting friends. */
final class FriendActions {
	private FriendActions() {
	}

	static void register(StubServer s) {
		final Store st = s.store;
		final Hub hub = s.hub;
		Map<String, StubServer.Action> a = s.actions;

		// the body is a JSON string holding [{groupName, members:[...]}]: the app reads it as a String
		a.put("getAllUserFriend", c -> {
			Store.Person me = c.me();
			JsonArray groups = new JsonArray();
			for (Map.Entry<String, List<String>> g : me.groups.entrySet()) {
				JsonArray members = new JsonArray();
				for (String id : g.getValue()) {
					Store.Person f = st.users.get(id);
					if (f != null) {
						members.add(f.record(false));
					}
				}
				JsonObject group = Wire.of("groupName", g.getKey());
				group.add("members", members);
				groups.add(group);
			}
			return new JsonPrimitive(groups.toString());
		});

		a.put("findUserInfoByMobile", c -> {
			Store.Person me = c.me();
			Store.Person u = st.byMobile(str(c.p, "mobile"));
			if (u == null) {
				throw new Wire.Fail("未有该用户");
			}
			return Wire.put(u.record(false), "age", u.age(), "isFriend", String.valueOf(me.hasFriend(u.userId)));
		});

		a.put("addFriendByFriendId", c -> {
			Store.Person me = c.me();
			Store.Person f = st.user(id(c.p, "friendId"));
			if (f == me) {
				throw new Wire.Fail("不能添加自己为好友");
			}
			if (me.hasFriend(f.userId)) {
				throw new Wire.Fail("对方已经是您的好友");
			}
			String permission = str(c.p, "permission");
			if (!permission.equals("0") && !permission.equals("1")) {
				throw new Wire.Fail("权限值错误");
			}
			removeRequests(st, me.userId, f.userId);
			String group = str(c.p, "groupName");
			st.requests.add(new Store.Request(me.userId, f.userId, group.isEmpty() ? Store.FRIENDS : group,
					str(c.p, "note")));
			hub.newFriends(f.userId);
			return new JsonObject();
		});

		// answers the caller's request from friendId: accept, or ignore with action "1"
		a.put("agreedToAddFriend", c -> {
			Store.Person me = c.me();
			Store.Person f = st.user(id(c.p, "friendId"));
			Store.Request r = null;
			for (Store.Request x : st.requests) {
				if (x.from.equals(f.userId) && x.to.equals(me.userId)) {
					r = x;
				}
			}
			if (r == null) {
				throw new Wire.Fail("没有该好友申请");
			}
			removeRequests(st, f.userId, me.userId);
			if ("1".equals(str(c.p, "action"))) {
				return new JsonObject();
			}
			String group = str(c.p, "groupName");
			me.addFriend(group.isEmpty() ? (f.isDoctor() ? Store.DOCTORS : Store.FRIENDS) : group, f.userId);
			f.addFriend(r.groupName, me.userId);
			String permission = str(c.p, "permission");
			if (f.isDoctor() && (permission.equals("0") || permission.equals("1"))) {
				me.access.put(f.userId, permission);
			}
			// tells the requester, whose app reloads its friends on newFriend "0"
			JsonObject content = Wire.of("txt", "我已通过您的好友申请，现在可以开始聊天了", "newFriend", "0", "icon",
					me.head(), "realName", me.name(), "friendId", me.userId, "mobile", me.mobile, "time",
					Wire.now().substring(0, 10));
			Store.Msg m = new Store.Msg(me.userId, f.userId, Wire.now(), content);
			st.chats.add(m);
			hub.chat(m);
			return new JsonObject();
		});

		a.put("addGroup", c -> {
			Store.Person me = c.me();
			String name = str(c.p, "groupName");
			if (name.isEmpty()) {
				throw new Wire.Fail("分组名称不能为空");
			}
			if (me.groups.containsKey(name)) {
				throw new Wire.Fail("该分组已存在");
			}
			me.groups.put(name, new ArrayList<String>());
			return new JsonObject();
		});

		// the group's members go back to the default group
		a.put("delGroup", c -> {
			Store.Person me = c.me();
			String name = str(c.p, "groupName");
			if (name.equals(Store.FRIENDS)) {
				throw new Wire.Fail("默认分组不能删除");
			}
			List<String> members = me.groups.remove(name);
			if (members == null) {
				throw new Wire.Fail("该分组不存在");
			}
			for (String id : members) {
				me.addFriend(Store.FRIENDS, id);
			}
			return new JsonObject();
		});

		a.put("movingFriendToGroup", c -> {
			Store.Person me = c.me();
			String friendId = id(c.p, "friendId"), name = str(c.p, "groupName");
			if (!me.hasFriend(friendId)) {
				throw new Wire.Fail("对方不是您的好友");
			}
			if (name.isEmpty()) {
				throw new Wire.Fail("分组名称不能为空");
			}
			me.removeFriend(friendId);
			me.addFriend(name, friendId);
			return new JsonObject();
		});

		a.put("delUserFriendByUserId", c -> {
			Store.Person me = c.me();
			Store.Person f = st.user(id(c.p, "friendId"));
			if (!me.hasFriend(f.userId)) {
				throw new Wire.Fail("对方不是您的好友");
			}
			me.removeFriend(f.userId);
			f.removeFriend(me.userId);
			return new JsonObject();
		});
	}

	private static void removeRequests(Store st, String from, String to) {
		st.requests.removeIf(r -> r.from.equals(from) && r.to.equals(to));
	}
}
