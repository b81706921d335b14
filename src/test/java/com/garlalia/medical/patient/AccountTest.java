/*
 * Drives the account screens under Robolectric against a local StubServer, which the tests seed
 * with users and read issued codes from. Static helpers start the app past the guide pages to its
 * login screen, type into fields, and wait for toasts or dialog titles. register() walks the whole
 * sign-up flow. Activity results are not delivered on their own here, so the tests pass them on
 * with receiveResult.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.BrowserActivity;
import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.RegisterActivity;
import com.garlalia.medical.patient.activity.StartupActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dao.UserDao;
import com.google.gson.JsonObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;
import stubserver.StubServer;

/** The doctor app's account jobs against the stand-in backend: register, log in, update, password, agreement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Holds the latest StartupActivity, and every loginScreen() call overwrites it. A test that
	 * forwards the login result here must do so before calling loginScreen() again.
	 */
	static StartupActivity start;

	/** The app started as on a later run (guide pages seen): the login screen it opens. */
	static LoginActivity loginScreen() {
		// Called before the launch, so whatever Harness.server() sets up is in place when
		// StartupActivity runs. The returned server is not needed here.
		Harness.server();
		// commit() writes the flag synchronously, so the launched activity already reads false.
		RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstRun", false).commit();
		start = Harness.launch(StartupActivity.class, null);
		// The cast fails the test if startup opens anything other than the login screen.
		return (LoginActivity) Harness.next(start);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void untilToast(String text) {
		// text.equals(...) gives false rather than throwing while no toast has been shown yet.
		Harness.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The title of the latest dialog, as the app's alert dialogs show their message there. */
	static String dialogTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? null : String.valueOf(((TextView) d.findViewById(R.id.tellabex_sweet_title)).getText());
	}

	/**
	 * Registers from the login screen with the code the server prints, after a bad number and a wrong code;
	 * returns the login screen once it has logged in with what the register screen handed back.
	 */
	static LoginActivity register(String mobile, String pwd, String name) {
		StubServer server = Harness.server();
		LoginActivity login = loginScreen();
		login.findViewById(R.id.go_register_btn).performClick();
		Activity reg = Harness.next(login);
		Button code = reg.findViewById(R.id.register_get_identify_code);
		// A seven-digit number is rejected on the device, with a toast, and the code button stays
		// enabled.
		type(reg, R.id.reg_mobile, "1234567");
		code.performClick();
		assertEquals(reg.getString(R.string.please_input_correct_phone), ShadowToast.getTextOfLatestToast());
		assertTrue(code.isEnabled());

		type(reg, R.id.reg_mobile, mobile);
		code.performClick();
		// Waits until the server has issued a code for this number before timing the countdown.
		Harness.until(() -> server.lastCode(mobile) != null);
		// One second of main-looper time takes the button from 60 to 59.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(code.isEnabled());
		assertEquals("59" + reg.getString(R.string.register_get_identify_code_later), code.getText().toString());
		// 59 more seconds, 60 in all, end the countdown, and the button is enabled again with its
		// first text.
		for (int i = 1; i < 60; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(code.isEnabled());
		assertEquals(reg.getString(R.string.register_get_identify_code), code.getText().toString());

		// the agreement's tick: Register is enabled only while it is ticked
		Button submit = reg.findViewById(R.id.register_btn);
		// The agreement box starts ticked, so Register starts enabled.
		CheckBox tick = reg.findViewById(R.id.Tick);
		assertTrue(tick.isChecked() && submit.isEnabled());
		tick.performClick();
		assertFalse(submit.isEnabled());
		tick.performClick();
		assertTrue(submit.isEnabled());

		type(reg, R.id.name, name);
		type(reg, R.id.reg_pwd, pwd);
		// Appending a digit makes the code longer than the real one, so it can never match and the
		// register screen must stay open.
		type(reg, R.id.reg_code, server.lastCode(mobile) + "9");
		reg.findViewById(R.id.register_btn).performClick();
		untilToast("验证码错误");
		assertFalse(reg.isFinishing());

		type(reg, R.id.reg_code, server.lastCode(mobile));
		reg.findViewById(R.id.register_btn).performClick();
		Harness.until(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// Hands the register screen's result intent to the login screen by hand; the login screen
		// then fills in mobile and password from it.
		shadowOf(login).receiveResult(reg.getIntent(), Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		assertEquals(mobile, text(login, R.id.mobile));
		assertEquals(pwd, text(login, R.id.password));
		// Filling in the credentials leads the login screen to log in by itself and finish with
		// RESULT_OK.
		Harness.until(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return login;
	}

	/** Logs in with these credentials and waits for the toast the app shows. */
	static LoginActivity loginRefused(String mobile, String pwd, String toast) {
		LoginActivity login = loginScreen();
		type(login, R.id.mobile, mobile);
		type(login, R.id.password, pwd);
		login.findViewById(R.id.login_btn).performClick();
		untilToast(toast);
		assertFalse(login.isFinishing());
		// A refused login must leave no current user behind.
		assertNull(GarlaliaApp.getInstance().getCurrentUser());
		return login;
	}

	@Test
	public void doctorRegistersWithPrintedCodeAndLogsIn() {
		register("15300030001", "secret1", "王医生");
		User u = GarlaliaApp.getInstance().getCurrentUser();
		assertEquals("15300030001", u.getMobile());
		// The seeded accounts use "1" for doctors and "0" for the patient account below, and a
		// registration here yields "1".
		assertEquals("1", u.getUserType());
	}

	@Test
	public void patientAccountStaysOutOfDoctorApp() {
		Seed.user(Harness.server(), "15300030002", "secret2", "李患者", "0");
		loginRefused("15300030002", "secret2", "该用户是普通帐号，请到用户端登录！");
	}

	@Test
	public void loginChecksFieldsThenSyncsOpensMainAndLogsInByItselfNextTime() throws Exception {
		String userId = Seed.user(Harness.server(), "15300030003", "secret3", "张医生", "1");
		LoginActivity login = loginScreen();
		login.findViewById(R.id.login_btn).performClick();
		// The checks run in order: an empty mobile is reported first, then an empty password, and
		// each shows as the alert dialog's title.
		Harness.until(() -> "请输入手机号".equals(dialogTitle()));
		type(login, R.id.mobile, "15300030003");
		login.findViewById(R.id.login_btn).performClick();
		Harness.until(() -> "请输入密码".equals(dialogTitle()));
		type(login, R.id.password, "wrong3");
		login.findViewById(R.id.login_btn).performClick();
		// Unlike the two above, this answer comes from the server's check of the credentials.
		Harness.until(() -> "手机号或密码错误".equals(dialogTitle()));
		assertFalse(login.isFinishing());

		type(login, R.id.password, "secret3");
		login.findViewById(R.id.login_btn).performClick();
		Harness.until(login::isFinishing);
		GarlaliaApp app = GarlaliaApp.getInstance();
		User u = app.getCurrentUser();
		assertEquals(userId, u.getUserId());
		assertEquals("secret3", u.getPwd());
		assertEquals("0", u.getDocStatus()); // from LogonByOpenId's doctor status
		// The user is also stored, which is what the automatic login further down reads.
		assertEquals("15300030003", new UserDao(app).getUserInfo().getMobile());

		// Passes the login result back to startup, which then opens MainActivity.
		shadowOf(start).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		MainActivity main = (MainActivity) Harness.next(start);
		assertNotNull(main);
		// the sync keeps the friend groups of getAllUserFriend
		Harness.until(() -> app.getCurrentUser().getUserIds() != null);
		assertTrue(app.getCurrentUser().getUserIds().contains("我的好友"));

		// the next start: a new process reads the stored user and logs in by itself
		java.lang.reflect.Field cached = GarlaliaApp.class.getDeclaredField("user");
		cached.setAccessible(true);
		// Clearing the cached field forces getCurrentUser to come from storage, as after a
		// restart. getDeclaredField throws if the field is no longer named "user".
		cached.set(app, null);
		LoginActivity again = loginScreen();
		// The stored mobile is shown before the automatic login finishes the screen.
		assertEquals("15300030003", text(again, R.id.mobile));
		Harness.until(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}

	@Test
	public void newerVersionShowsUpdateDialogAndOkDownloads() {
		StubServer server = Harness.server();
		Seed.user(server, "15300030004", "secret4", "赵医生", "1");
		// The download address points at the local server's own port.
		String apk = "http://127.0.0.1:" + server.port() + "/app/update.apk";
		// The finally block clears the update offer even when an assertion fails, so the tests
		// that follow do not see it.
		try {
			// Offers version 2 as an optional update (false), with this message and download
			// address.
			server.setUpdate(2, "修复了若干问题", false, apk);
			LoginActivity login = loginScreen();
			type(login, R.id.mobile, "15300030004");
			type(login, R.id.password, "secret4");
			login.findViewById(R.id.login_btn).performClick();
			Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("修复了若干问题", shadowOf(dialog).getMessage().toString());
			// An optional update keeps its negative button.
			assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			dialog.onBackPressed(); // only a button answers it, so the login hears of the choice
			assertTrue(dialog.isShowing());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the work posted by the click so the download request exists before it is
			// counted.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDownloadManager downloads = shadowOf((DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE));
			// Exactly one download is queued, for the offered address.
			assertEquals(1, downloads.getRequestCount());
			assertEquals(apk, shadowOf(downloads.getRequest(0)).getUri().toString());
			Harness.until(login::isFinishing); // an optional update lets the login go on

			server.setUpdate(2, "必须更新", true, apk);
			loginScreen(); // the stored user logs in by itself
			// Waits for a new update dialog; the first one is still the latest until then.
			Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
			AlertDialog must = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("必须更新", shadowOf(must).getMessage().toString());
			// A forced update hides the negative button, so the user cannot decline it.
			assertEquals(View.GONE, must.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			must.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(must, ShadowDialog.getLatestDialog()); // no login dialog: a forced update holds the login
		} finally {
			server.setUpdate(0, null, false, null);
		}
	}

	@Test
	public void findPasswordWithCodeSetsNewPassword() throws Exception {
		StubServer server = Harness.server();
		Seed.user(server, "15300030005", "secret5", "钱医生", "1");
		LoginActivity login = loginScreen();
		login.findViewById(R.id.forget_btn).performClick();
		Activity find = Harness.next(login);
		type(find, R.id.find_password_mobile, "15300030005");
		find.findViewById(R.id.find_password_code).performClick();
		Harness.until(() -> server.lastCode("15300030005") != null);
		// A wrong code must make the save fail, and saving with the right code must then succeed.
		type(find, R.id.find_code_text, server.lastCode("15300030005") + "9");
		find.findViewById(R.id.find_password_submit).performClick();
		untilToast("保存失败！");
		type(find, R.id.find_code_text, server.lastCode("15300030005"));
		find.findViewById(R.id.find_password_submit).performClick();
		untilToast("保存成功！");
		// Calls the login service directly with the old password, which must now be refused.
		JsonObject old = new JsonObject();
		old.addProperty("mobile", "15300030005");
		old.addProperty("password", "secret5");
		try {
			Seed.call(server, "15300030005", "userLogon", old);
			// fail throws an AssertionError, an Error rather than an Exception, so the catch below
			// does not swallow it.
			fail("the old password still logs in");
		} catch (Exception e) {
			assertEquals("手机号或密码错误", e.getMessage());
		}
	}

	@Test
	public void aCodeAskedOnFindPasswordWithinAMinuteOfARegisterOneCountsDownAlone() {
		StubServer server = Harness.server();
		LoginActivity login = loginScreen();
		login.findViewById(R.id.go_register_btn).performClick();
		RegisterActivity reg = (RegisterActivity) Harness.next(login);
		type(reg, R.id.reg_mobile, "15300030006");
		reg.findViewById(R.id.register_get_identify_code).performClick();
		Harness.until(() -> server.lastCode("15300030006") != null);
		// Ten seconds of the register countdown pass before going back, so that countdown still
		// has time left.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Returns to the login screen, leaving the register countdown unfinished.
		reg.goLogin(null);

		login.findViewById(R.id.forget_btn).performClick();
		Activity find = Harness.next(login);
		Button code = find.findViewById(R.id.find_password_code);
		type(find, R.id.find_password_mobile, "15300030006");
		code.performClick();
		// The find-password button counts 59 down to 1, one per second, as if no register
		// countdown were running.
		for (int i = 59; i > 0; i--) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals(i + find.getString(R.string.register_get_identify_code_later), code.getText().toString());
			assertFalse(code.isEnabled());
		}
		// The 60th second re-enables the button.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(code.isEnabled());
	}

	@Test
	public void agreementShowsThePageTheServerServes() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.go_register_btn).performClick();
		Activity reg = Harness.next(login);
		reg.findViewById(R.id.user_agreement).performClick();
		BrowserActivity browser = (BrowserActivity) Harness.next(reg);
		assertEquals(reg.getString(R.string.service_agreement), text(browser, R.id.browser_title));
		// Reads the address the WebView was last told to load, which must be the server's
		// agreement page.
		String url = shadowOf((WebView) browser.findViewById(R.id.browser_browser)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:" + Harness.server().port() + "/app/service_agreement.html", url);
		// Fetches that page directly to check that the server really serves the agreement text.
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("服务协议"));
	}
}
