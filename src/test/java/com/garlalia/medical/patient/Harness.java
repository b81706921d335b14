package com.garlalia.medical.patient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.StartupActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/** Starts the stand-in backend once per JVM and drives the app as Android would: activities, the main looper. */
public class Harness {

	private static StubServer server;

	/** Starts the stand-in backend on a free loopback port and points the app's server setting at it. */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				server = new StubServer().start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("garlalia.server", "127.0.0.1:" + server.port());
		}
		return server;
	}

	/** Runs the main looper until the condition holds (background replies land there). */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts an activity as Android does for the given intent and brings it to the resumed state. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// The media player is the device: its shadow plays any sound for 200 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** The activity that the given one started last, created and resumed; null when it started none. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the app as on a later run (guide pages seen), logs in through its login screen and hands the
	 * result back to StartupActivity as Android does; returns the main screen it opens.
	 */
	public static MainActivity login(String mobile, String password) {
		server();
		RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstRun", false).commit();
		StartupActivity start = launch(StartupActivity.class, null);
		Intent toLogin = shadowOf(start).getNextStartedActivityForResult().intent;
		LoginActivity login = launch(LoginActivity.class, toLogin);
		EditText mobileField = login.findViewById(R.id.mobile), passwordField = login.findViewById(R.id.password);
		// The stored account logs in by itself; any other is typed in.
		if (!mobile.equals(mobileField.getText().toString()) || !password.equals(passwordField.getText().toString())) {
			mobileField.setText(mobile);
			passwordField.setText(password);
			login.findViewById(R.id.login_btn).performClick();
		}
		until(login::isFinishing);
		shadowOf(start).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		MainActivity main = (MainActivity) next(start);
		// The start screen opens the main screen twice: at once, and again once initData has posted its requests.
		until(() -> {
			Intent again = shadowOf(start).peekNextStartedActivity();
			return again != null && again.getComponent().getClassName().equals(MainActivity.class.getName())
					&& shadowOf(start).getNextStartedActivity() != null;
		});
		// initData's friend groups have come back: userIds is set and the friend table saved.
		until(() -> main.getGarlaliaApplication().getCurrentUser().getUserIds() != null);
		return main;
	}

	/** The texts of the visible TextViews (buttons included) under the view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
