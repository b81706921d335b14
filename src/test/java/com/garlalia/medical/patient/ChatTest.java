/*
 * Drives the doctor app's chat screen under Robolectric against the backend reached through
 * Harness and Seed. Most tests seed two fresh accounts, log the doctor in, and open
 * ChatMainActivity only once the local message store and friend table hold what the backend
 * delivered. The patient's side acts by calling the backend directly, as the patient app would.
 * Results are read from the list adapter, UserChatDao rows, toasts, dialogs and the files the
 * backend serves back. Asynchronous state is awaited with Harness.until. The Mic shadow writes
 * fixed bytes on stop, so a voice upload can be compared byte for byte.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.DepositFragmentActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.OneselfDataActivity;
import com.garlalia.medical.patient.activity.QuickReplyActivity;
import com.garlalia.medical.patient.base.DeviceLayerSoundMeter;
import com.garlalia.medical.patient.base.activity.DeviceLayerActivity;
import com.garlalia.medical.patient.base.activity.DeviceLayerAudioActivity;
import com.garlalia.medical.patient.bean.ChatMsgEntity;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;

/** Doctor A's side of the chat with patient B (the doctor app); B's side runs through the backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Static so it survives JUnit's new instance per test; each accounts() call bumps it, which
	 * keeps every test's mobile numbers distinct within one run.
	 */
	static int n;
	/**
	 * Filled by accounts(): a and b are the mobile numbers, idA and idB the ids the backend
	 * returned for them.
	 */
	String a, b, idA, idB;

	/** Doctor A and patient B, friends; A logged in to the app, in the chat with B. */
	ChatMainActivity chat() {
		// No message has been exchanged yet, so the chat opens once zero rows are stored.
		accounts();
		return open(Harness.login(a, "pwA"), idA, idB, 0);
	}

	void accounts() {
		n++;
		// The numbers are built by concatenation, e.g. on the first call n is 1, giving a =
		// "1390060" + 1001 = "13900601001" and b = "13900611001".
		a = "1390060" + (1000 + n);
		b = "1390061" + (1000 + n);
		idA = Seed.user(Harness.server(), a, "pwA", "王医生", "1");
		idB = Seed.user(Harness.server(), b, "pwB", "李患者", "0");
		// The friendship exists only on the backend here; open() waits until the login sync has
		// copied it into the local UserFriendDao.
		Seed.friends(Harness.server(), a, b);
	}

	/** Patient B sends doctor A a text, as B's app does. */
	void fromB(String text) throws Exception {
		// The "txt" pair becomes content.txt, the field a text message carries.
		send(b, idB, "李患者", idA, "txt", text);
	}

	/** The account (mobile, id, name) sends a message through the backend as its app does; content holds the pairs. */
	static void send(String mobile, String from, String name, String to, String... pairs) throws Exception {
		// content carries the sender's identity plus the pairs, and p wraps it with the
		// addressing; pairs are read two at a time, so send(..., "txt", "hi") yields content
		// {realName, friendId, mobile, txt: "hi"}.
		JsonObject content = new JsonObject(), p = new JsonObject();
		content.addProperty("realName", name);
		content.addProperty("friendId", from);
		content.addProperty("mobile", mobile);
		for (int i = 0; i < pairs.length; i += 2) {
			content.addProperty(pairs[i], pairs[i + 1]);
		}
		// userId is the recipient and friendId the sender, so the message lands in the recipient's
		// conversation with the sender.
		p.addProperty("userId", to);
		p.addProperty("friendId", from);
		p.addProperty("indexPath", "1");
		p.add("content", content);
		// The call is made as the sender's mobile, i.e. logged in as that account.
		Seed.call(Harness.server(), mobile, "sendMsg", p);
	}

	/** A logs in (B's messages arrive and are stored) and opens the chat with B. */
	ChatMainActivity chatAfter(int stored) {
		// stored must equal the exact number of B's messages, since open() waits for that count
		// and not for at least that many.
		return open(Harness.login(a, "pwA"), idA, idB, stored);
	}

	/** Opens the chat with the friend, as the message list does, once that many messages are stored. */
	static ChatMainActivity open(MainActivity main, String me, String friend, int stored) {
		// A null result from the DAO counts as zero rows; both conditions must hold, because the
		// chat screen reads the friend and the stored messages from the local database when it
		// starts.
		Harness.until(() -> {
			List<?> rows = new UserChatDao(main).getUserChatByFriendId(me, friend, 0, 100);
			return (rows == null ? 0 : rows.size()) == stored && new UserFriendDao(main).getUserFriendById(friend) != null;
		});
		// The chat screen finds its conversation through the "id" extra, which is the friend's id.
		return Harness.launch(ChatMainActivity.class, new Intent(main, ChatMainActivity.class).putExtra("id", friend));
	}

	static ListView list(ChatMainActivity chat) {
		// The PullToRefreshListView wraps the real ListView whose adapter holds ChatMsgEntity
		// rows.
		return ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
	}

	static ChatMsgEntity last(ChatMainActivity chat) {
		ListView list = list(chat);
		// The newest message is the adapter's last item; an empty list would ask for item -1.
		return (ChatMsgEntity) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	static void type(ChatMainActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_main_et_sendmessage)).setText(text);
		chat.findViewById(R.id.chat_main_btn_send).performClick();
	}

	@Test
	public void sendsTextAndOnlyBackLeaves() {
		ChatMainActivity chat = chat();
		type(chat, "明天来复诊");
		// The entity is read right after the click; its status later changes on this same object,
		// which the wait below relies on.
		ChatMsgEntity sent = last(chat);
		assertEquals("明天来复诊", sent.getText());
		// Status "1" is what every test here awaits as the sign the backend accepted the message.
		Harness.until(() -> "1".equals(sent.getStatus()));
		assertTrue(Harness.texts(list(chat)).contains("明天来复诊"));

		// A key other than back must leave the chat open; only back finishes it.
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(chat.isFinishing());
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
	}

	/** A jpg picture on the device, as the camera or the album leaves it. */
	static File jpg(String path) throws Exception {
		// Writes a 400x300 black RGB JPEG, creating any missing parent directories first.
		File f = new File(path);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	static byte[] get(String url) throws Exception {
		// Reads the whole response; used to prove the backend actually serves an uploaded file.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Waits for the last row to be sent and checks the picture and its thumbnail are served. */
	static void sentPicture(ChatMainActivity chat) throws Exception {
		ChatMsgEntity pic = last(chat);
		Harness.until(() -> "1".equals(pic.getStatus()));
		// The thumbnail URL comes from the picture URL, e.g. ".../p.jpg" becomes ".../p_mini.jpg".
		assertTrue(pic.getImgUrl(), pic.getImgUrl().endsWith(".jpg"));
		assertTrue(get(pic.getImgUrl().replace(".jpg", "_mini.jpg")).length > 0);
	}

	@Test
	public void sendsCameraAndGalleryPictures() throws Exception {
		ChatMainActivity chat = chat();
		// The add button opens the panel holding the take-photo and pick-photo entries.
		chat.findViewById(R.id.chat_main_btn_add).performClick();
		chat.findViewById(R.id.takephoto).performClick();
		// Taking a photo goes through DeviceLayerActivity, which starts the camera for a result;
		// that activity is launched so its camera request can be answered.
		Activity bridge = next(chat, DeviceLayerActivity.class);
		ShadowActivity.IntentForResult camera = shadowOf(bridge).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Writes the picture where EXTRA_OUTPUT points before reporting RESULT_OK, as a real
		// camera would.
		jpg(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(bridge).receiveResult(camera.intent, Activity.RESULT_OK, null);
		sentPicture(chat);

		// Picking a photo starts ACTION_PICK from the chat activity itself, not from the bridge
		// activity.
		chat.findViewById(R.id.pickphoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A one-column cursor maps the picked content URI to a real file path under external
		// storage, which the app resolves through the content resolver.
		MatrixCursor media = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		media.addRow(new Object[] { jpg(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg").getPath() });
		// Registers the provider for the "media" authority; only a query for the picked URI
		// returns data, and every other operation does nothing.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				return u.equals(picked) ? media : null;
			}
			public boolean onCreate() {
				return true;
			}
			public String getType(Uri u) {
				return null;
			}
			public Uri insert(Uri u, ContentValues v) {
				return null;
			}
			public int delete(Uri u, String s, String[] a) {
				return 0;
			}
			public int update(Uri u, ContentValues v, String s, String[] a) {
				return 0;
			}
		});
		// The pick result carries the content URI as its data, as a gallery returns it.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		sentPicture(chat);
	}

	/** The microphone: stopping takes a moment and finishes the file; stopping twice fails, as on a device. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * The bytes every stopped recording holds; voice tests compare stored and served files
		 * with this array.
		 */
		static final byte[] SOUND = "AAC sound of two seconds".getBytes();

		/**
		 * Throws IllegalStateException unless recording, so a second stop fails. The file is
		 * written only after a 300 ms pause, so code that reads it right after stop() returns must
		 * wait for that write.
		 */
		@Override
		@Implementation
		protected void stop() {
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException();
			}
			super.stop();
			try {
				Thread.sleep(300);
				Files.write(new File(getOutputPath()).toPath(), SOUND);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Dispatches one event at the view's centre in window coordinates through the activity, so the
	 * activity's own touch routing decides who gets it; e.g. a 200x80 view at (0,100) is touched
	 * at (100,140). The looper then advances 600 ms so posted work runs.
	 */
	static void touch(ChatMainActivity chat, View on, int action) {
		int[] at = new int[2];
		on.getLocationInWindow(at);
		chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + on.getWidth() / 2, at[1] + on.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Recording is under way exactly while the audio dialog fragment with this tag is attached.
	 */
	static boolean recording(ChatMainActivity chat) {
		return chat.getFragmentManager().findFragmentByTag("DeviceLayerAudioDialog") != null;
	}

	@Test
	@Config(shadows = Mic.class)
	public void recordsVoiceOnlyOnTheButtonAndSendsTheFinishedFile() throws Exception {
		// Storage must report mounted for the app to record into it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatMainActivity chat = chat();
		View button = chat.findViewById(R.id.btn_rcd), title = chat.findViewById(R.id.chat_main_friendName);
		// Before switching to voice input, and again after, a press on the title must not start
		// recording; only the record button does.
		touch(chat, title, MotionEvent.ACTION_DOWN);
		assertFalse(recording(chat));
		chat.findViewById(R.id.ivPopUp).performClick();
		touch(chat, title, MotionEvent.ACTION_DOWN);
		assertFalse(recording(chat));
		touch(chat, button, MotionEvent.ACTION_DOWN);
		assertTrue(recording(chat));
		// Holds the button for over a second of real time before releasing.
		Thread.sleep(1100);
		touch(chat, button, MotionEvent.ACTION_UP);
		Harness.until(() -> list(chat).getAdapter().getCount() == 1 && "1".equals(last(chat).getStatus()));
		// Reads the first stored row of the conversation; its content is JSON whose voiceUrl
		// points at the uploaded file.
		String content = new UserChatDao(chat).getUserChatByFriendId(idA, idB, 0, 1).get(0).getContent();
		String url = new JSONObject(content).getString("voiceUrl");
		assertTrue(url, url.endsWith(".aac"));
		assertArrayEquals(Mic.SOUND, get(url));
	}

	/**
	 * Builds a fresh row view with a null convertView, so the row is complete whether or not the
	 * list has laid it out.
	 */
	static View row(ChatMainActivity chat, int i) {
		return list(chat).getAdapter().getView(i, null, list(chat));
	}

	@Test
	public void emojiGoIntoTextAndBubbleQuickRepliesAreAddedPickedDeleted() {
		ChatMainActivity chat = chat();
		chat.findViewById(R.id.chat_main_btn_face).performClick();
		GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.ll_facechoose)).getChildAt(0);
		// Clicking the first face inserts it as an ImageSpan; its plain text is kept to compare
		// with the sent bubble.
		faces.performItemClick(null, 0, 0);
		EditText input = chat.findViewById(R.id.chat_main_et_sendmessage);
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		String face = input.getText().toString();
		input.append("好的");
		chat.findViewById(R.id.chat_main_btn_send).performClick();
		Spanned bubble = (Spanned) ((TextView) row(chat, 0).findViewById(R.id.tv_chatcontent)).getText();
		assertEquals(face + "好的", bubble.toString());
		assertEquals(1, bubble.getSpans(0, bubble.length(), ImageSpan.class).length);

		chat.findViewById(R.id.quickReply).performClick();
		Activity replies = next(chat, QuickReplyActivity.class);
		replies.findViewById(R.id.new_create_reply).performClick();
		// Creating a reply opens an AlertDialog whose only EditText takes the reply text.
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(add.getWindow().getDecorView(), EditText.class)).setText("请按时服药");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView items = replies.findViewById(R.id.list_view);
		Harness.until(() -> items.getCount() == 1);
		items.performItemClick(null, 0, 0);
		// Robolectric does not hand results between activities, so the reply screen's result code
		// and intent are delivered to the chat by hand, matched to the intent the chat started for
		// a result.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(replies).getResultCode(),
				shadowOf(replies).getResultIntent());
		assertEquals("请按时服药", input.getText().toString());

		chat.findViewById(R.id.quickReply).performClick();
		replies = next(chat, QuickReplyActivity.class);
		ListView saved = replies.findViewById(R.id.list_view);
		// The long-click listener is called directly with a null view, which opens the delete
		// confirmation.
		saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tellabex_sweet_confirm).performClick();
		assertEquals(0, saved.getCount());
		chat.findViewById(R.id.quickReply).performClick();
		// Reopening the quick replies shows the deletion was stored and was not just removed from
		// the open list.
		assertEquals(0, ((ListView) next(chat, QuickReplyActivity.class).findViewById(R.id.list_view)).getCount());
	}

	/**
	 * Depth-first, pre-order search for the first view of the given type, null if none.
	 */
	static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void pull(ChatMainActivity chat, int rows) {
		View ptr = chat.findViewById(R.id.listview);
		// The list must sit at its first row, with layout settled, for the pull to count as a
		// refresh gesture.
		list(chat).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A downward drag at x=100 from y=50 to y=400, a 350 px pull, ends with the release that
		// triggers loading.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 50 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 100, move[1], 0));
		}
		// Waits for an exact row count, so loading more rows than expected never satisfies it.
		Harness.until(() -> list(chat).getAdapter().getCount() == rows);
	}

	@Test
	public void pullingDownLoadsOlderMessagesFromTheStore() throws Exception {
		accounts();
		fromB("最早一条");
		// Puts at least a second between the oldest message and the other eighteen, so it is
		// strictly older even when times are kept to the second.
		Thread.sleep(1100);
		for (int i = 0; i < 18; i++) {
			// Appending i copies of the punctuation mark, from none up to seventeen, makes every
			// later text distinct.
			fromB("后来的消息" + "。".repeat(i));
		}
		ChatMainActivity chat = chatAfter(19);
		// All 19 are stored, but the screen first shows only the newest 18.
		assertEquals(18, list(chat).getAdapter().getCount());
		pull(chat, 19);
		assertEquals("最早一条", ((ChatMsgEntity) list(chat).getAdapter().getItem(0)).getText());
		// A second pull finds nothing older in the store, so the count stays 19 and the app says
		// so in a toast.
		pull(chat, 19);
		Harness.until(() -> "本地已没有更多的聊天记录！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void avatarsOpenThePatientsFileAndOnesOwnData() throws Exception {
		accounts();
		fromB("医生好");
		ChatMainActivity chat = chatAfter(1);
		type(chat, "你好");
		// Row 0 is B's incoming message and row 1 A's own; the patient's avatar opens the
		// patient's file for idB, and A's own opens A's data.
		row(chat, 0).findViewById(R.id.iv_userhead).performClick();
		assertEquals(idB, started(chat, DepositFragmentActivity.class).getStringExtra("userId"));
		row(chat, 1).findViewById(R.id.iv_userhead).performClick();
		started(chat, OneselfDataActivity.class);
	}

	/** The next activity of that type that the app starts (others are passed over). */
	static Intent started(Activity from, Class<?> type) {
		// The one-element array carries the match out of the lambda. Non-matching intents are
		// taken off the queue and dropped while searching.
		Intent[] found = new Intent[1];
		Harness.until(() -> {
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Creates and resumes the activity from the intent the app started.
		return Harness.launch(type, started(from, type));
	}

	@Test
	public void doctorFilesChosenMessagesAsARecordEntryForThePatient() throws Exception {
		accounts();
		fromB("头痛三天");
		ChatMainActivity chat = chatAfter(1);
		type(chat, "建议休息");
		Harness.until(() -> "1".equals(last(chat).getStatus()));
		// Record mode shows a checkbox on each row; both messages are ticked before the right
		// button files them.
		chat.findViewById(R.id.chat_main_medical_records).performClick();
		row(chat, 0).findViewById(R.id.iv_checkbox).performClick();
		row(chat, 1).findViewById(R.id.iv_checkbox).performClick();
		chat.findViewById(R.id.right_btn).performClick();
		Harness.until(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		// The patient's view of the records is read from the backend as B, and the newest record
		// must name A as its doctor.
		JsonObject records = Seed.call(Harness.server(), b, "findUserRecords", new JsonObject()).getAsJsonObject();
		JsonObject file = records.getAsJsonArray("List").get(0).getAsJsonObject();
		assertEquals(idA, file.get("doctorId").getAsString());
		JsonObject ask = new JsonObject();
		ask.add("recordsId", file.get("recordsId"));
		JsonObject course = Seed.call(Harness.server(), b, "getUserRecordsById", ask).getAsJsonObject()
				.getAsJsonArray("List").get(0).getAsJsonObject();
		// The ticked messages are joined in row order, each numbered and on its own line.
		assertEquals("1.头痛三天\n2.建议休息", course.get("diagnosis").getAsString());
	}

	static String dialogText() {
		// Empty when no dialog has appeared yet, so the wait keeps polling instead of failing.
		return ShadowDialog.getLatestDialog() == null ? ""
				: Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void aMessageTheServerRefusesIsReported() throws Exception {
		ChatMainActivity chat = chat();
		JsonObject del = new JsonObject();
		// B ends the friendship on the backend, so A's following send is refused.
		del.addProperty("friendId", idA);
		Seed.call(Harness.server(), b, "delUserFriendByUserId", del);
		type(chat, "在吗");
		Harness.until(() -> dialogText().contains("发送失败"));
	}

	@Test
	public void uploadsAnsweredWithAnErrorStatusFail() throws Exception {
		// A local HTTP server on a free port answers every request with 503.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", x -> {
			// Drains the upload before answering; a length of -1 sends the 503 with no body.
			x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(503, -1);
			x.close();
		});
		busy.start();
		HttpUtils real = NetAccess.mHttpUtils;
		// NetAccess.mHttpUtils is a shared static. It is swapped for a client whose default proxy
		// is the local server, so every request lands there whatever its host, and it is restored
		// in finally so later tests reach the real backend.
		NetAccess.mHttpUtils = new HttpUtils();
		NetAccess.mHttpUtils.getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				new HttpHost("127.0.0.1", busy.getAddress().getPort()));
		// Callbacks may run on other threads while Harness.until polls, so the list must tolerate
		// concurrent access.
		List<String> failed = new CopyOnWriteArrayList<>();
		NetAccess.NetCallBack<Map> note = new NetAccess.NetCallBack<Map>() {
			public void onSuccess(Map m) {
			}
			public void onFailure(HttpException e, String msg) {
				failed.add(msg);
			}
		};
		try {
			String f = jpg(RuntimeEnvironment.getApplication().getCacheDir() + "/up.jpg").getPath();
			// Each of the two uploads must report one failure, so the test waits for exactly two
			// messages.
			NetAccess.uploadFile("uploadFile.action", f, null, note);
			NetAccess.uploadImage("uptUserInfo.action", f, null, note);
			Harness.until(() -> failed.size() == 2);
		} finally {
			NetAccess.mHttpUtils = real;
			busy.stop(0);
		}
	}

	@Test
	@Config(shadows = Mic.class)
	public void twoVoicesUnderwayTogetherKeepTheirOwnFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatMainActivity chat = chat();
		View button = chat.findViewById(R.id.btn_rcd);
		chat.findViewById(R.id.ivPopUp).performClick();
		// the backend answers neither upload until both voices are recorded
		synchronized (MainScreenTest.field(Harness.server(), "store")) {
			for (int i = 1; i <= 2; i++) {
				touch(chat, button, MotionEvent.ACTION_DOWN);
				Thread.sleep(1100);
				touch(chat, button, MotionEvent.ACTION_UP);
				// A copy of i is made because the lambda needs an effectively final value.
				int rows = i;
				Harness.until(() -> list(chat).getAdapter().getCount() == rows);
			}
		}
		// After the lock is released both uploads complete. Each row's text names its local file,
		// which must still hold the recorded bytes, so neither recording overwrote the other.
		for (int i = 0; i < 2; i++) {
			ChatMsgEntity voice = (ChatMsgEntity) list(chat).getAdapter().getItem(i);
			Harness.until(() -> "1".equals(voice.getStatus()));
			assertArrayEquals(Mic.SOUND, Files.readAllBytes(new File(Dict.FILE_PATH.USER_CHAT + voice.getText()).toPath()));
		}
	}

	@Test
	@Config(shadows = Mic.class)
	public void recordersStopWhenLeftCountDownOnceOnReturnAndCloseWhenRecreated() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The audio screen starts recording as soon as it is set up.
		ActivityController<DeviceLayerAudioActivity> screen = Robolectric.buildActivity(DeviceLayerAudioActivity.class).setup();
		DeviceLayerSoundMeter meter = (DeviceLayerSoundMeter) MainScreenTest.field(screen.get(), "record");
		assertEquals(DeviceLayerSoundMeter.STATUS.RECORDING, meter.status);
		// Leaving the screen must stop the meter, finish the screen and report RESULT_CANCELED.
		screen.pause().stop();
		assertFalse(meter.status == DeviceLayerSoundMeter.STATUS.RECORDING);
		Harness.until(screen.get()::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());

		accounts();
		MainActivity main = Harness.login(a, "pwA");
		// Only the friend row is awaited; the controller is built directly so the test drives the
		// lifecycle itself.
		Harness.until(() -> new UserFriendDao(main).getUserFriendById(idB) != null);
		ActivityController<ChatMainActivity> c = Robolectric.buildActivity(ChatMainActivity.class,
				new Intent(main, ChatMainActivity.class).putExtra("id", idB)).setup();
		c.get().findViewById(R.id.ivPopUp).performClick();
		touch(c.get(), c.get().findViewById(R.id.btn_rcd), MotionEvent.ACTION_DOWN);
		DialogFragment dialog = (DialogFragment) c.get().getFragmentManager().findFragmentByTag("DeviceLayerAudioDialog");
		// home and back: the countdown starts again from 60 and runs once a second
		c.pause().stop().restart().resume();
		// 4.5 s of looper time must bring the counter to the 55 asserted, five decrements from 60,
		// and not more from a doubled timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(55, MainScreenTest.field(dialog, "countDown"));
		// After recreation the new activity must not carry the recording dialog over.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recording(c.get()));
	}

	@Test
	public void quickRepliesLetGoOfTheirReceiverWhenClosed() throws Exception {
		ActivityController<QuickReplyActivity> c = Robolectric.buildActivity(QuickReplyActivity.class).setup();
		// The receiver the screen registered is compared by identity after destroy.
		Object receiver = MainScreenTest.field(c.get(), "mHomeKeyEventReceiver");
		c.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver == receiver));
	}

	@Test
	public void unreadRowsOfAConversationAreDeletedWhenNoStatusIsGiven() {
		UserChatDao dao = new UserChatDao(RuntimeEnvironment.getApplication());
		for (String status : new String[] { "0", "1" }) {
			UserChat uc = new UserChat();
			uc.setUserId("u1");
			uc.setFriendId("f1");
			uc.setContent("{\"txt\":\"好\"}");
			// The chat time's last digit follows the status, so the two rows differ in time.
			uc.setChatTime("2026-01-01 10:00:0" + status);
			uc.setCtype("1");
			uc.setStatus(status);
			dao.saveUserChat(uc);
		}
		// A null status deletes the conversation's rows with status "0" and returns true; only the
		// row saved with status "1", whose time ends in 1, remains.
		assertTrue(dao.delStatusByUserId("u1", "f1", null));
		List<UserChat> left = dao.getUserChatByFriendId("u1", "f1", 0, 10);
		assertEquals(1, left.size());
		assertEquals("2026-01-01 10:00:01", left.get(0).getChatTime());
	}
}
