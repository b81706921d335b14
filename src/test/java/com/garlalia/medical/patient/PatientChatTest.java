/*
 * Checks what the patient app does with messages a doctor sends through the backend: live text in
 * an open chat, a notification and unread count when the patient is elsewhere, and pictures and
 * voice files downloaded and shown. login seeds a new doctor-patient pair and logs the patient in.
 * fromA and upload act as the doctor's phone, through ChatTest and through a direct multipart
 * POST, and chat opens the conversation from main. Every test calls login first, because the other
 * helpers read the a, b and id fields it sets.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.utils.BackAES;
import com.de.tavendo.autobahn.WebSocketConnection;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Seed;

/** Patient B's side of the chat with doctor A (the patient app); A's side runs through the backend. */
@RunWith(PatientAppRunner.class)
public class PatientChatTest {

	/**
	 * The counter is shared by all instances, so each login in a run creates new mobiles; the
	 * first call gives doctor and patient mobiles ending 1001.
	 */
	static int n;
	String a, b, idA, idB;

	MainActivity login() {
		n++;
		a = "1390062" + (1000 + n);
		b = "1390063" + (1000 + n);
		idA = Seed.user(Harness.server(), a, "pwA", "王医生", "1");
		idB = Seed.user(Harness.server(), b, "pwB", "李患者", "0");
		Seed.friends(Harness.server(), a, b);
		return Harness.login(b, "pwB");
	}

	/** Doctor A sends B a message with this content, as A's app does. */
	void fromA(String... pairs) throws Exception {
		ChatTest.send(a, idA, "王医生", idB, pairs);
	}

	/** A's phone uploads a file with A's own session; returns its address on the backend. */
	String upload(File f) throws Exception {
		JsonObject login = new JsonObject();
		login.addProperty("mobile", a);
		login.addProperty("password", "pwA");
		// Logging the doctor in returns the session key that both the upload body and the reply
		// are encrypted with.
		String key = Seed.call(Harness.server(), a, "userLogon", login).getAsJsonObject().get("key").getAsString();
		// The upload carries the file as upfile, plus an empty JSON object encrypted by BackAES
		// with that key as content.
		HttpEntity body = MultipartEntityBuilder.create().addBinaryBody("upfile", f)
				.addTextBody("content", new String(BackAES.encrypt("{}", key, Base64.DEFAULT))).build();
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + Harness.server().port()
				+ "/mumbaby/uploadFile.action").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", body.getContentType().getValue());
		body.writeTo(post.getOutputStream());
		// The reply is read whole as UTF-8 and decrypted with the same key. Its body's imgURL is
		// the stored file's address, and voice files use it as well.
		String reply = new String(post.getInputStream().readAllBytes(), "UTF-8");
		return new JSONObject(BackAES.decrypt(reply, key, Base64.DEFAULT)).getJSONObject("body").getString("imgURL");
	}

	ChatMainActivity chat(MainActivity main, int stored) {
		return ChatTest.open(main, idB, idA, stored);
	}

	@Test
	public void seesTextLiveInTheChat() throws Exception {
		ChatMainActivity chat = chat(login(), 0);
		// The socket is a private field, read by reflection so the test can wait for the
		// connection before the doctor sends.
		Field ws = ChatMainActivity.class.getDeclaredField("wsC");
		ws.setAccessible(true);
		WebSocketConnection socket = (WebSocketConnection) ws.get(chat);
		Harness.until(socket::isConnected);
		Thread.sleep(300); // the backend takes the socket in just after its handshake
		fromA("txt", "检查结果出来了");
		Harness.until(() -> ChatTest.list(chat).getAdapter().getCount() == 1);
		assertEquals("检查结果出来了", ChatTest.last(chat).getText());
		assertTrue(Harness.texts(ChatTest.row(chat, 0)).contains("检查结果出来了"));
	}

	@Test
	public void outsideTheChatGetsItInTheListWithCountAndNotificationAndOpeningClearsIt() throws Exception {
		MainActivity main = login();
		// Robolectric's ActivityManager shadow now reports the main screen as the top running
		// task, the state in which the test expects a notification rather than an in-chat message.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(main, MainActivity.class);
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		main.findViewById(R.id.linearLayout_tab_4).performClick();
		fromA("txt", "记得复诊");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Harness.until(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("王医生", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("记得复诊", note.extras.getString(Notification.EXTRA_TEXT));

		// The first tab's conversation list gets one child per conversation, and that child's
		// count badge shows the unread message.
		main.findViewById(R.id.linearLayout_tab_1).performClick();
		LinearLayout items = main.findViewById(R.id.list_zxlx);
		Harness.until(() -> items.getChildCount() == 1);
		TextView count = items.getChildAt(0).findViewById(R.id.zxlx_chat_count);
		assertEquals("1", count.getText().toString());
		assertTrue(Harness.texts(items).contains("记得复诊"));
		items.getChildAt(0).findViewById(R.id.zxlx_tt).performClick();
		// Tapping the row starts the chat for a result. After back, that result is handed to main,
		// which must hide the count, and the notification must be gone.
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		ChatMainActivity chat = Harness.launch(ChatMainActivity.class, open.intent);
		assertEquals("记得复诊", ChatTest.last(chat).getText());
		chat.onBackPressed();
		shadowOf(main).receiveResult(open.intent, shadowOf(chat).getResultCode(), null);
		Harness.until(() -> items.getChildCount() == 1
				&& items.getChildAt(0).findViewById(R.id.zxlx_chat_count).getVisibility() == View.GONE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void seesThePictureThumbnailAndOpensItLarge() throws Exception {
		MainActivity main = login();
		File picture = ChatTest.jpg(RuntimeEnvironment.getApplication().getCacheDir() + "/x.jpg");
		String url = upload(picture);
		fromA("imageUrl", url);
		ChatMainActivity chat = chat(main, 1);
		ImageView thumb = ChatTest.row(chat, 0).findViewById(R.id.tv_photoImageview);
		Harness.until(() -> thumb.getDrawable() != null);
		thumb.performClick();
		ImageView large = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.view_photo_item_image);
		// The app names its downloaded file after the URL's last path segment in its chat folder,
		// so the test compares that file byte for byte with the original.
		File local = new File(Dict.FILE_PATH.USER_CHAT + url.substring(url.lastIndexOf('/') + 1));
		Harness.until(() -> local.length() == picture.length());
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(local.toPath()));
		Harness.until(() -> large.getDrawable().getIntrinsicWidth() == 400);
	}

	@Test
	public void playsTheVoiceMessage() throws Exception {
		MainActivity main = login();
		File sound = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.aac");
		// A few plain bytes are enough, since only the download and the playing animation are
		// checked.
		Files.write(sound.toPath(), "AAC sound".getBytes());
		String url = upload(sound);
		// The backend keeps the .aac extension, and the local file name takes it over.
		assertTrue(url, url.endsWith(".aac"));
		fromA("voiceUrl", url, "voiceTime", "2");
		File local = new File(Dict.FILE_PATH.USER_CHAT + url.substring(url.lastIndexOf('/') + 1));
		// The download finishes before the chat is opened, so it happens as the message arrives.
		Harness.until(() -> local.length() == sound.length());
		ChatMainActivity chat = chat(main, 1);
		View row = ChatTest.row(chat, 0);
		row.findViewById(R.id.tv_voice_layout).performClick();
		AnimationDrawable playing = (AnimationDrawable) row.findViewById(R.id.tv_voice_volumne).getBackground();
		// Playback is judged by the volume icon's animation running, not by any audio output.
		assertTrue(playing.isRunning());
	}
}
