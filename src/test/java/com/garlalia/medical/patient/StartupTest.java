/*
 * Tests the doctor app's first screen. On a first run it shows five guide pages, paged by
 * synthetic left swipes, with a disabled dot marking the current page; swiping past the last page
 * or pressing the start button opens login. Once the isFirstRun preference is false, the login
 * screen opens at launch.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.StartupActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The doctor app's start: the guide pages on the first run, the login screen after. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** A quick finger swipe from right to left across the view. */
	static void swipeLeft(View view) {
		// Down at 90% of the width, four moves 10 ms apart, and up at 10% after 50 ms. With a
		// width of 1000 the moves land at 700, 500, 300 and 100.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
		// Runs the main looper a second ahead so that the page scroll settles before the dots are
		// read.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** The index of the one disabled dot, the current page. */
	static int currentDot(LinearLayout dots, int count) {
		// Stays -1 if no dot is disabled. The assertion fails on a second disabled dot.
		int current = -1;
		for (int i = 0; i < count; i++) {
			if (!dots.getChildAt(i).isEnabled()) {
				assertEquals("one current dot", -1, current);
				current = i;
			}
		}
		return current;
	}

	static String started(StartupActivity activity) {
		// Each call consumes the next started intent, so repeated calls see later starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunShowsDoctorGuideThatLeadsToLogin() {
		StartupActivity activity = Harness.launch(StartupActivity.class, null);
		View pages = activity.findViewById(R.id.ScrollLayout);
		LinearLayout dots = activity.findViewById(R.id.llayout);
		assertEquals(View.GONE, activity.findViewById(R.id.w01).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.d01).getVisibility());
		assertEquals(0, currentDot(dots, 5));

		swipeLeft(pages);
		assertEquals(1, currentDot(dots, 5));
		for (int i = 2; i < 5; i++) {
			swipeLeft(pages);
		}
		assertEquals(4, currentDot(dots, 5));
		// No start yet: only swiping past the fifth page leads on.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		swipeLeft(pages);
		assertEquals(LoginActivity.class.getName(), started(activity));

		activity.findViewById(R.id.dstartBtn).performClick();
		// Idles three seconds in case the button's start is posted with a delay.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(), started(activity));
	}

	@Test
	public void laterRunOpensLoginDirectly() {
		// commit() writes at once, so the flag is in place before the activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstRun", false).commit();
		StartupActivity activity = Harness.launch(StartupActivity.class, null);
		assertEquals(LoginActivity.class.getName(), started(activity));
		assertFalse(activity.isFinishing());
		assertTrue(activity.getSharedPreferences("share", Context.MODE_PRIVATE).contains("isFirstRun"));
	}
}
