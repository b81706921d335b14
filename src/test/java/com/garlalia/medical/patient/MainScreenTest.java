/*
 * Robolectric tests that log doctor accounts into the app against the StubServer backend and drive
 * the main screen, its Me tab and the settings, password, feedback and about screens. Each test
 * seeds its own mobile number through Seed, and Harness.login brings up the main screen. Clicks go
 * through open, which hands the started intent to Harness.next. Since replies and pushes land on
 * the main looper, every wait goes through Harness.until. The server's stored rows and the
 * activity's private socket are read through reflection with field.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.AboutUsActivity;
import com.garlalia.medical.patient.activity.AddressBookActivity;
import com.garlalia.medical.patient.activity.FeedbackActivity;
import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.MaxCardActivity;
import com.garlalia.medical.patient.activity.PerfectInfoActivity;
import com.garlalia.medical.patient.activity.SetUpActivity;
import com.garlalia.medical.patient.activity.StartupActivity;
import com.de.tavendo.autobahn.WebSocketConnection;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;

/** The doctor app's main screen, its Me tab and the screens that hang off it (settings, password, feedback, about). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Clicks the view and returns the activity that click started, created and resumed. */
	static Activity open(Activity from, int id) {
		// performClick runs the handler at once; the shadow records the intent it started, and
		// Harness.next launches it, or returns null when the click started nothing.
		from.findViewById(id).performClick();
		return Harness.next(from);
	}

	/**
	 * The cast throws if the view is not a TextView; EditText ids work as well.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A field of a backend object, read as the test's eyes on what the server stored. */
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so an inherited field is not
		// found; setAccessible lets private fields be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The account with mobile asks to be the friend of the account with userId; general.ws tells the latter. */
	static void askFriend(String mobile, String userId) throws Exception {
		JsonObject ask = new JsonObject();
		ask.addProperty("friendId", userId);
		ask.addProperty("permission", "1");
		ask.addProperty("note", "你好");
		// Seed.call sends the request as the account with this mobile.
		Seed.call(Harness.server(), mobile, "addFriendByFriendId", ask);
	}

	/** A doctor account (new when asked) logged in on the Me tab. */
	static MainActivity meTab(String mobile, boolean create) {
		// With create false, the account must already have been seeded earlier in the same test.
		if (create) {
			Seed.user(Harness.server(), mobile, "secret1", "王医生", "1");
		}
		// Harness.login returns only after the friend groups have loaded, so the screen has its
		// user data.
		MainActivity main = Harness.login(mobile, "secret1");
		main.findViewById(R.id.linearLayout_tab_4).performClick();
		Harness.until(() -> main.findViewById(R.id.fgm4_realName).isShown());
		return main;
	}

	/**
	 * Logs in, checks the three tabs (tab 1 showing the view with records), then that general.ws delivers a friend
	 * request the other account sent before.
	 */
	static MainActivity tabsAndSocket(String mobile, String userType, int records) throws Exception {
		// Seed.user returns the new account's userId, which the other account uses as friendId.
		String me = Seed.user(Harness.server(), mobile, "secret1", "张三", userType);
		// The second number swaps the prefix, for example 13844000101 becomes 13944000101; a
		// mobile without "13844" would give the same account.
		String other = mobile.replace("13844", "13944");
		// The other account gets the opposite user type: "1" gives "0", any other value gives "1".
		Seed.user(Harness.server(), other, "secret1", "刘一", userType.equals("1") ? "0" : "1");
		// The request is sent before this account logs in, so the count checked at the end comes
		// from what the main screen receives after it starts.
		askFriend(other, me);

		MainActivity main = Harness.login(mobile, "secret1");
		Harness.until(() -> main.findViewById(R.id.xindepengyou_title).isShown());
		assertFalse(main.findViewById(records).isShown());
		main.findViewById(R.id.linearLayout_tab_2).performClick();
		Harness.until(() -> main.findViewById(records).isShown());
		assertFalse(main.findViewById(R.id.xindepengyou_title).isShown());
		main.findViewById(R.id.linearLayout_tab_4).performClick();
		Harness.until(() -> main.findViewById(R.id.fgm4_realName).isShown());
		assertFalse(main.findViewById(records).isShown());
		main.findViewById(R.id.linearLayout_tab_1).performClick();

		// A wait rather than an assert, since the request reaches the screen in the background.
		Harness.until(() -> "1".equals(text(main, R.id.new_friend_count)));
		assertEquals("刘一申请添加您为好友", text(main, R.id.xindepengyou_msg));
		return main;
	}

	@Test
	public void mainShowsThreeTabsAndGetsPushes() throws Exception {
		// For user type "1", the tab 2 view with records is index_tab_fgm2_dis.
		tabsAndSocket("13844000101", "1", R.id.index_tab_fgm2_dis);
	}

	@Test
	public void meTabShowsUserAndOpensEachLink() {
		MainActivity main = meTab("13844000102", true);
		assertEquals("王医生", text(main, R.id.fgm4_realName));
		// The title is "NO." followed by the userId, for example userId 42 shows "NO.42".
		assertEquals("NO." + GarlaliaApp.getInstance().getCurrentUser().getUserId(), text(main, R.id.fgm4_usertitle));
		assertFalse(main.findViewById(R.id.stealth_permissions).isShown());

		// links and screens are parallel arrays: clicking links[i] must open screens[i].
		int[] links = { R.id.feedback, R.id.fgm4_linearLayout2, R.id.goto_setup_btn, R.id.my_qr, R.id.my_mail_list };
		Class<?>[] screens = { FeedbackActivity.class, PerfectInfoActivity.class, SetUpActivity.class,
				MaxCardActivity.class, AddressBookActivity.class };
		for (int i = 0; i < links.length; i++) {
			Activity screen = open(main, links[i]);
			assertEquals(screens[i], screen.getClass());
			screen.finish();
		}
		main.findViewById(R.id.give_us_scoring).performClick();
		// Scoring starts a market intent, not an app activity, so it is read from the shadow
		// instead of being launched through open.
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.garlalia.medical.doctor", market.getDataString());

		Activity about = open(main, R.id.about_us);
		assertEquals(AboutUsActivity.class, about.getClass());
		String page = Harness.texts(about.getWindow().getDecorView());
		// page is the failure message, so a failing check prints every visible text.
		assertTrue(page, page.contains("关于我们") && page.contains(about.getString(R.string.app_name)));
		assertTrue(page, text(about, R.id.about_us_version).startsWith("版本 "));
		about.findViewById(R.id.about_us_go).performClick();
		// The go button closes the about screen.
		assertTrue(about.isFinishing());
	}

	@Test
	public void voiceSwitchIsKeptAndRulesTheBeep() throws Exception {
		MainActivity main = meTab("13844000103", true);
		// This second account only sends the friend requests that should or should not beep.
		Seed.user(Harness.server(), "13944000103", "secret1", "刘一", "0");
		Activity setUp = open(main, R.id.goto_setup_btn);
		CheckBox voice = setUp.findViewById(R.id.sending_voice_btn);
		// A new account starts with voice on; the click turns it off.
		assertTrue(voice.isChecked());
		voice.performClick();
		setUp.finish();

		// a later run of the app: the switch reads back off, and a push makes no beep
		MainActivity again = meTab("13844000103", false);
		setUp = open(again, R.id.goto_setup_btn);
		CheckBox voiceAgain = setUp.findViewById(R.id.sending_voice_btn);
		// The off state survived the second login.
		assertFalse(voiceAgain.isChecked());
		// The shadow records the length of the last vibration; 0 means none.
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		askFriend("13944000103", GarlaliaApp.getInstance().getCurrentUser().getUserId());
		// Waiting for the push first makes the zero check meaningful, rather than just early.
		Harness.until(() -> "1".equals(text(again, R.id.new_friend_count)));
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		voiceAgain.performClick();
		askFriend("13944000103", GarlaliaApp.getInstance().getCurrentUser().getUserId());
		// Once the switch is back on, the next push vibrates for 200 ms.
		Harness.until(() -> shadowOf(vibrator).getMilliseconds() == 200);
	}

	@Test
	public void logOffReturnsToLoginThatWaits() {
		MainActivity main = meTab("13844000104", true);
		Activity setUp = open(main, R.id.goto_setup_btn);
		// Logging off opens StartupActivity and clears the current user.
		Activity start = open(setUp, R.id.log_off);
		assertEquals(StartupActivity.class, start.getClass());
		assertNull(GarlaliaApp.getInstance().getCurrentUser());

		// Empty fields show that nothing is kept for the login screen to sign in with by itself,
		// unlike the stored account Harness.login relies on.
		LoginActivity login = (LoginActivity) Harness.launch(LoginActivity.class,
				shadowOf(start).getNextStartedActivityForResult().intent);
		assertEquals("", text(login, R.id.mobile));
		assertEquals("", text(login, R.id.password));
	}

	/** Types the three passwords and taps save. */
	static void change(Activity screen, String old, String pwd, String confirm) {
		((EditText) screen.findViewById(R.id.password_modify_old_password)).setText(old);
		((EditText) screen.findViewById(R.id.password_modify_new_password)).setText(pwd);
		((EditText) screen.findViewById(R.id.password_modify_confirm_password)).setText(confirm);
		// The save click runs the local checks before anything is sent.
		screen.findViewById(R.id.password_modify_update).performClick();
	}

	@Test
	public void passwordChangeChecksThenLogsInWithTheNewOneOnly() {
		MainActivity main = meTab("13844000105", true);
		// Two hops: first settings, then the password screen from there.
		Activity screen = open(open(main, R.id.goto_setup_btn), R.id.RelativeLayout_mima_set_up);
		// Invalid cases are tried in order (confirm mismatch, empty new password, new same as
		// old), each answered by a toast.
		change(screen, "secret1", "newpass1", "newpass2");
		assertEquals("输入的新密码和确认密码不一样！", ShadowToast.getTextOfLatestToast());
		change(screen, "secret1", "", "");
		assertEquals("请输入新密码！", ShadowToast.getTextOfLatestToast());
		change(screen, "secret1", "secret1", "secret1");
		assertEquals("输入旧密码和新密码一样！", ShadowToast.getTextOfLatestToast());
		change(screen, "secret1", "newpass1", "newpass1");
		// This is a wait because the save goes to the server.
		Harness.until(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));

		// the login it opens signs in with the new password; the old one is refused, nothing else was sent
		LoginActivity login = (LoginActivity) Harness.next(screen);
		// The login screen opened after the change signs in with the new password and finishes by
		// itself.
		Harness.until(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Four toasts means three refusals plus the success, with none from this login.
		assertEquals(4, ShadowToast.shownToastCount());

		// Clears the current user before a fresh login screen is started with no intent.
		GarlaliaApp.getInstance().setUser(null);
		LoginActivity old = Harness.launch(LoginActivity.class, null);
		((EditText) old.findViewById(R.id.mobile)).setText("13844000105");
		((EditText) old.findViewById(R.id.password)).setText("secret1");
		old.findViewById(R.id.login_btn).performClick();
		// The refusal appears as a dialog whose text contains "密码错误".
		Harness.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("密码错误"));
		// On refusal the login screen stays open.
		assertFalse(old.isFinishing());
	}

	@Test
	public void feedbackTypedOrSpokenReachesTheServer() throws Exception {
		MainActivity main = meTab("13844000106", true);
		Activity feedback = open(main, R.id.feedback);
		@SuppressWarnings("unchecked")
		List<JsonObject> stored = (List<JsonObject>) field(field(Harness.server(), "store"), "feedback");
		// Comparing against before keeps the check independent of rows from other tests.
		int before = stored.size();
		feedback.findViewById(R.id.feedback_submit).performClick();
		// Empty content is refused on the device with a toast.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		feedback.findViewById(R.id.feedback_voice).performClick();
		Dialog speech = ShadowDialog.getLatestDialog();
		((EditText) speech.getWindow().getDecorView().findViewWithTag("speech_input")).setText("挂号太慢");
		// The speech dialog's views are found by tag; OK copies its text into the content field.
		speech.getWindow().getDecorView().findViewWithTag("speech_ok").performClick();
		assertEquals("挂号太慢", text(feedback, R.id.feedback_content));

		((EditText) feedback.findViewById(R.id.feedback_content)).append("，请改进");
		// The sent content is the spoken text plus what was appended.
		feedback.findViewById(R.id.feedback_submit).performClick();
		Harness.until(() -> stored.size() > before);
		JsonObject row = stored.get(stored.size() - 1);
		assertEquals("挂号太慢，请改进", row.get("content").getAsString());
		assertEquals(GarlaliaApp.getInstance().getCurrentUser().getUserId(), row.get("userId").getAsString());
		// The thank-you dialog appears only after the server replies.
		Harness.until(() -> Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("谢谢您的反馈"));
	}

	/** The live timer threads (java.util.Timer names them so). */
	static long timers() {
		// Counts every live thread in the JVM whose name starts with "Timer-", not just this
		// screen's.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** Waits for the main screen's socket to open and its open handler to run. */
	static void opened(MainActivity main) throws Exception {
		// wsC is the activity's private socket field.
		WebSocketConnection ws = (WebSocketConnection) field(main, "wsC");
		Harness.until(ws::isConnected);
		// The sleep plus one idle lets the open handler that was posted to the main looper run.
		Thread.sleep(200);
		Harness.until(() -> true);
	}

	@Test
	public void opensOnTheNamedTabAndKeepsOneSocketCheckPerConnection() throws Exception {
		Seed.user(Harness.server(), "13844000107", "secret1", "王医生", "1");
		MainActivity main = Harness.login("13844000107", "secret1");
		// The "tab" extra "tfg4" opens the activity on the Me tab.
		MainActivity me = Harness.launch(MainActivity.class, new Intent(main, MainActivity.class).putExtra("tab", "tfg4"));
		Harness.until(() -> me.findViewById(R.id.fgm4_realName).isShown());
		opened(me);
		// Opening on "tfg3" is only launched; nothing is checked on it.
		Harness.launch(MainActivity.class, new Intent(main, MainActivity.class).putExtra("tab", "tfg3"));

		main.resetWsck();
		opened(main);
		// The baseline is taken after one reconnect, so the first connection's timer is already
		// counted.
		long before = timers();
		for (int i = 0; i < 3; i++) {
			main.resetWsck();
			opened(main);
		}
		// Three more reconnects must not leave more timer threads than the baseline, that is one
		// check per connection.
		Harness.until(() -> timers() <= before);
	}
}
