package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.PrivacyPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The patient app's main screen: its three tabs (records as the case history), its pushes, its privacy link. */
@RunWith(PatientAppRunner.class)
public class PatientMainScreenTest {

	@Test
	public void mainShowsThreeTabsAndGetsPushes() throws Exception {
		MainActivity main = MainScreenTest.tabsAndSocket("13844000201", "0", R.id.tabhost_case_history);
		main.findViewById(R.id.linearLayout_tab_4).performClick();
		Harness.until(() -> main.findViewById(R.id.stealth_permissions).isShown());
		assertEquals(PrivacyPermissionActivity.class, MainScreenTest.open(main, R.id.stealth_permissions).getClass());
	}
}
