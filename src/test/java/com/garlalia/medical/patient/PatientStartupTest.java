/*
 * Launches the startup screen under the patient runner and checks the first-run guide: the package
 * name is the patient app's, one page marker is hidden and another shown, and each left swipe
 * moves the current dot from page 0 to page 3. One more swipe starts the login screen.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.LoginActivity;
import com.garlalia.medical.patient.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The patient app's first run: four guide pages, then the login screen. */
@RunWith(PatientAppRunner.class)
public class PatientStartupTest {

	@Test
	public void firstRunShowsPatientGuideThatLeadsToLogin() {
		StartupActivity activity = Harness.launch(StartupActivity.class, null);
		assertEquals("com.garlalia.medical.patient", activity.getPackageName());
		View pages = activity.findViewById(R.id.ScrollLayout);
		LinearLayout dots = activity.findViewById(R.id.llayout);
		assertEquals(View.GONE, activity.findViewById(R.id.d01).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.w04).getVisibility());
		assertEquals(0, StartupTest.currentDot(dots, 4));
		for (int i = 1; i < 4; i++) {
			StartupTest.swipeLeft(pages);
			assertEquals(i, StartupTest.currentDot(dots, 4));
		}
		StartupTest.swipeLeft(pages);
		// The fourth swipe, past the last page, starts LoginActivity instead of moving a dot.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
