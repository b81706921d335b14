package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.BrowseMedicalRecordsOverwriteActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.PatientAssortActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Seed;
import stubserver.StubServer;

/** Doctor A's records of patient B, A and B friends. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	private static int accounts;
	private StubServer server;
	private String a, b, bId;

	@Before
	public void friends() {
		server = Harness.server();
		a = "1370000" + String.format("%04d", accounts++);
		b = "1370000" + String.format("%04d", accounts++);
		Seed.user(server, a, "pwd-a", "张医生", "1");
		bId = Seed.user(server, b, "pwd-b", "李四", "0");
		Seed.friends(server, a, b);
	}

	/** Lets the main looper run for a while (layout passes, posted work). */
	static void settle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The records tab of the main screen, chosen by a tap on it. */
	static ListView recordList(Activity main) {
		main.findViewById(R.id.linearLayout_tab_2).performClick();
		settle();
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.xListView))
				.getRefreshableView();
	}

	@Test
	public void recordsTabListsPatientsFromServerAndCacheAndAddOpensThem() {
		MainActivity main = Harness.login(a, "pwd-a");
		ListView list = recordList(main);
		Harness.until(() -> list.getAdapter().getCount() == 1);
		settle();
		assertTrue(Harness.texts(list), Harness.texts(list).contains("李四"));

		// "add": pick B, whose records open
		main.findViewById(R.id.fgm_menu_add).performClick();
		PatientAssortActivity pick = (PatientAssortActivity) Harness.next(main);
		ExpandableListView patients = pick.findViewById(R.id.patient_assort_list);
		settle();
		assertTrue(Harness.texts(patients), Harness.texts(patients).contains("李四"));
		patients.performItemClick(patients.getChildAt(1), 1, 0);
		assertTrue(pick.isFinishing());
		shadowOf(main).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		Activity records = Harness.next(main);
		assertTrue(records instanceof BrowseMedicalRecordsOverwriteActivity);
		assertFalse(records.isFinishing());
		assertTrue(Harness.texts(records.getWindow().getDecorView()).contains("李四"));

		// the next start, without a network: the list comes from the local cache
		main.finish();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity again = Harness.launch(MainActivity.class, null);
		settle();
		assertEquals(1, recordList(again).getAdapter().getCount());
		assertTrue(Harness.texts(recordList(again)).contains("李四"));
	}
}
