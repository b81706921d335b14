// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import static stubserver.Wire.id;
import static stubserver.Wire.str;

import com.google.gson.JsonObject;

import java.util.Map;

/** Chat: sending a message to a friend and uploading its picture or voice file. */
final class ChatActions {
	private ChatActions() {
	}

	static void register(StubServer s) {
		final Store st = s.store;
		final Hub hub = s.hub;
		Map<String, StubServer.Action> a = s.actions;

		// userId is the receiver; the sender is the caller (also sent as friendId)
		a.put("sendMsg", c -> {
			Store.Person me = c.me();
			Store.Person to = st.user(id(c.p, "userId"));
			if (!me.hasFriend(to.userId)) {
				throw new Wire.Fail("对方不是您的好友");
			}
			JsonObject content = Wire.obj(c.p.get("content"));
			if (content == null) {
				throw new Wire.Fail("消息内容为空");
			}
			Store.Msg m = new Store.Msg(me.userId, to.userId, Wire.now(), content);
			st.chats.add(m);
			hub.chat(m);
			return Wire.of("indexPath", str(c.p, "indexPath"), "date", m.date);
		});

		a.put("uploadFile", c -> {
			c.me();
			String url = c.upload("upfile");
			if (url == null) {
				throw new Wire.Fail("没有上传文件");
			}
			return Wire.of("indexPath", str(c.p, "indexPath"), "imgURL", url);
		});
	}
}
