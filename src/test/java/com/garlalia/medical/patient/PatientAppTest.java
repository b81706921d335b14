/*
 * Drives the patient app's record book, health-entry, privacy and chat-filing screens against the
 * stub server under Robolectric. Each test first calls pair to seed a doctor and a patient who are
 * friends, then logs the patient in through Harness and works on real views. Data is written on
 * the server with Seed.call and read back through the screens' list adapters or, for privacy, by
 * reflection into the server's store. Results arrive later than the clicks that cause them, so
 * each check follows a Harness.until condition. rows, row and pullDown reach into
 * PullToRefreshListView lists, which wrap the ListView that holds the adapter.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.ArchivesActivity;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.HealthRecordsActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.base.activity.DeviceLayerActivity;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;

/** The patient app's own screens: the record book tab, privacy permissions, an archive entry from a chat. */
@RunWith(PatientAppRunner.class)
public class PatientAppTest {

	/**
	 * Mobiles and server ids of the current pair, set by pair and read by the tests and by
	 * stored().
	 */
	String a, b, idA, idB;

	/** Doctor A and patient B (mobiles 1580010nn01/02), friends. */
	void pair(int n) {
		// The two-digit test number keeps each test's accounts apart: n = 3 gives a doctor mobile
		// ending 0301 and a patient mobile ending 0302.
		a = String.format("1580010%02d01", n);
		b = String.format("1580010%02d02", n);
		// Seed.user returns the new account's server id, which later calls pass as userId or
		// friendId; the last argument is "1" for the doctor and "0" for the patient.
		idA = Seed.user(Harness.server(), a, "pwA123", "王医生", "1");
		idB = Seed.user(Harness.server(), b, "pwB123", "李患者", "0");
		// The friendship is set up on the server before either side logs in.
		Seed.friends(Harness.server(), a, b);
	}

	/**
	 * Arguments must come in key, value pairs: an odd count throws ArrayIndexOutOfBoundsException
	 * on the last key. For example, params("userId", idB) gives {"userId": idB}.
	 */
	static JsonObject params(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}

	/**
	 * A pull-to-refresh list wraps the real ListView, and that inner view's adapter is the one the
	 * tests count and render rows from.
	 */
	static ListAdapter rows(Activity in, int id) {
		return ((PullToRefreshListView) in.findViewById(id)).getRefreshableView().getAdapter();
	}

	/**
	 * Renders row i with no recycled view and no parent, then flattens its texts through
	 * Harness.texts so that a whole row can be matched as one string.
	 */
	static String row(ListAdapter rows, int i) {
		return Harness.texts(rows.getView(i, null, null));
	}

	/** Drags the list down from its top and lets go, as a finger does to refresh it. */
	static void pullDown(View list) {
		// All five events share one down time and are spaced 10 ms apart, moving 100 px down per
		// step, so the gesture runs from y=0 to y=400 along x=10.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			// Step 0 is the press, step 4 the release and steps 1 to 3 the drag; the trailing 0 is
			// the meta state.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10, 100 * i, 0));
		}
	}

	/** B logged in, on tab 1 (the record book). */
	MainActivity recordBook() {
		// The method returns only once the case-history tab host is shown, so callers can read its
		// lists straight away.
		MainActivity main = Harness.login(b, "pwB123");
		main.findViewById(R.id.linearLayout_tab_2).performClick();
		Harness.until(() -> main.findViewById(R.id.tabhost_case_history).isShown());
		return main;
	}

	@Test
	public void recordBookListsOwnArchiveAndDoctorsFilesAndOpensOne() throws Exception {
		pair(1);
		// The patient's own entry and two courses the doctor files through two different calls are
		// all on the server before the record book opens.
		Seed.call(Harness.server(), b, "saveUserHealthRecords", params("content", "头痛三天"));
		Seed.call(Harness.server(), a, "saveUserRecordsCourse", params("userId", idB, "courseType", "内科", "report",
				"血压150/95", "diagnosis", "高血压", "suggestion", "低盐饮食"));
		Seed.call(Harness.server(), a, "saveTorecentRecordsCourse", params("userId", idB, "courseType", "外科",
				"diagnosis", "复查正常"));
		MainActivity main = recordBook();
		// own holds the patient's own health entries; files holds the doctors who keep a file on
		// the patient.
		ListAdapter own = rows(main, R.id.case_history_list_view), files = rows(main, R.id.case_history_health_records_list_view);
		// The two lists fill separately, so the wait covers both reaching their single row.
		Harness.until(() -> own.getCount() == 1 && files.getCount() == 1);
		// The content follows a newline at the end of the row, so whatever text precedes it does
		// not affect the check.
		assertTrue(row(own, 0).endsWith("\n头痛三天\n"));
		assertTrue(row(files, 0).startsWith("王医生\n"));

		// Clicking the rendered row starts ArchivesActivity, and Harness.next returns that started
		// screen.
		files.getView(0, null, null).performClick();
		ArchivesActivity file = (ArchivesActivity) Harness.next(main);
		ListAdapter courses = rows(file, R.id.archives_list_view);
		// The file shows three rows for the two courses. The test expects the second call's course
		// at index 1 and the first call's course at index 2.
		Harness.until(() -> courses.getCount() == 3);
		assertEquals("王医生", MainScreenTest.text(file, R.id.archives_realName));
		assertTrue(Harness.texts(courses.getView(1, null, null)).contains("复查正常"));
		String first = Harness.texts(courses.getView(2, null, null));
		assertTrue(first.contains("血压150/95") && first.contains("高血压") && first.contains("低盐饮食"));
	}

	@Test
	public void addsHealthEntryWithPhotoAndSeesItAtOnce() throws Exception {
		pair(2);
		MainActivity main = recordBook();
		main.findViewById(R.id.case_history_archives).performClick();
		// The add button starts the health-entry screen for a result, and the test launches that
		// screen itself from the recorded intent.
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		HealthRecordsActivity screen = Harness.launch(HealthRecordsActivity.class, add.intent);
		// A first submit with empty content checks that the empty-content toast appears.
		screen.findViewById(R.id.health_records_submit).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.health_records_content)).setText("今天血压正常");

		// The camera is the device: it writes a picture to the file it was given and reports OK.
		screen.findViewById(R.id.health_records_takephoto).performClick();
		// The photo button first starts DeviceLayerActivity, which in turn asks the camera for a
		// result and passes an output file URI.
		Intent toDevice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		DeviceLayerActivity device = Harness.launch(DeviceLayerActivity.class, toDevice);
		ShadowActivity.IntentForResult camera = shadowOf(device).getNextStartedActivityForResult();
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real 40x30 JPEG at that path, so an actual image file exists when the result
		// comes back.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		// The camera's OK result goes to the device activity, after which the entry's photo grid
		// is expected to hold one picture.
		shadowOf(device).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(1, ((GridView) screen.findViewById(R.id.health_records_photos)).getAdapter().getCount());

		screen.findViewById(R.id.health_records_submit).performClick();
		// The wait covers the save finishing. The screen's result code and intent are then passed
		// to main by hand, and the own list must show the new entry.
		Harness.until(screen::isFinishing);
		shadowOf(main).receiveResult(add.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ListAdapter own = rows(main, R.id.case_history_list_view);
		Harness.until(() -> own.getCount() == 1);
		View entry = own.getView(0, null, null);
		assertTrue(Harness.texts(entry).endsWith("\n今天血压正常\n"));
		// The listed entry has its own grid, and a count of one there shows the photo was saved
		// with the entry.
		ListAdapter photos = ((GridView) entry.findViewById(R.id.case_history_noScrollgridview)).getAdapter();
		assertEquals(1, photos.getCount());
	}

	/** B's permission for A as the server holds it (null: never set). */
	Object stored() {
		// Walks the stub server's private fields by reflection: store, then users keyed by id,
		// then the patient's access map keyed by the doctor's id.
		try {
			Object store = MainScreenTest.field(Harness.server(), "store");
			Object person = ((Map<?, ?>) MainScreenTest.field(store, "users")).get(idB);
			return ((Map<?, ?>) MainScreenTest.field(person, "access")).get(idA);
		} catch (Exception e) {
			// Reflection failures are rethrown as an unchecked AssertionError, so callers and
			// lambdas need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Opens privacy settings from the Me tab; returns A's row (the one doctor listed) once the list is built. */
	static View doctorRow(MainActivity main) {
		// MainScreenTest.open returns the privacy screen started from the Me tab's link, and its
		// expandable list gets its adapter later, hence the wait for a non-null adapter.
		Activity privacy = MainScreenTest.open(main, R.id.stealth_permissions);
		ExpandableListView list = privacy.findViewById(R.id.privacy_permission_elist);
		Harness.until(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter doctors = list.getExpandableListAdapter();
		// One group with one child: the other patient friend seeded in the privacy test must not
		// appear.
		assertEquals(1, doctors.getGroupCount());
		assertEquals(1, doctors.getChildrenCount(0));
		// The child is rendered fresh on each call, so callers see the checkbox state the adapter
		// holds at that moment.
		return doctors.getChildView(0, 0, true, null, list);
	}

	@Test
	public void privacyWithdrawsAndGivesBackDoctorsPermission() throws Exception {
		pair(3);
		// A second patient friend of B, so the privacy list has to leave patients out to show a
		// single row.
		Seed.user(Harness.server(), "15800100303", "pwC123", "赵患者", "0");
		Seed.friends(Harness.server(), "15800100303", b);
		MainActivity main = Harness.login(b, "pwB123");
		main.findViewById(R.id.linearLayout_tab_4).performClick();
		Harness.until(() -> main.findViewById(R.id.stealth_permissions).isShown());
		View row = doctorRow(main);
		assertTrue(Harness.texts(row).startsWith("王医生\n"));
		CheckBox box = row.findViewById(R.id.stealth_permissions_list_btn);
		// The permission starts granted before anything is stored; one click withdraws it, and the
		// server's map then holds "0".
		assertTrue(box.isChecked());
		box.performClick();
		Harness.until(() -> "0".equals(stored()));

		// The row comes from a privacy screen opened again, so the unchecked box reflects the
		// state the app loaded, not the previous view.
		CheckBox again = doctorRow(main).findViewById(R.id.stealth_permissions_list_btn);
		assertFalse(again.isChecked());
		again.performClick();
		Harness.until(() -> "1".equals(stored()));
		assertTrue(((CheckBox) doctorRow(main).findViewById(R.id.stealth_permissions_list_btn)).isChecked());
	}

	@Test
	public void chatMessagesFiledAsHealthArchiveEntry() throws Exception {
		pair(4);
		MainActivity main = Harness.login(b, "pwB123");
		// Waits until the doctor is in the local friend table before opening the chat by the
		// doctor's id.
		Harness.until(() -> new UserFriendDao(main).getUserFriendById(idA) != null);
		ChatMainActivity chat = Harness.launch(ChatMainActivity.class, new Intent(main, ChatMainActivity.class).putExtra("id", idA));
		ListView talk = ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
		// The patient sends two texts from the screen. The doctor's reply goes through Seed.call
		// as sendMsg with a nested content object, which gives three messages in order.
		for (String text : new String[] { "头晕两天", "好的" }) {
			((EditText) chat.findViewById(R.id.chat_main_et_sendmessage)).setText(text);
			chat.findViewById(R.id.chat_main_btn_send).performClick();
		}
		JsonObject advice = params("userId", idB);
		advice.add("content", params("txt", "多喝水", "realName", "王医生", "icon", "", "friendId", idA));
		Seed.call(Harness.server(), a, "sendMsg", advice);
		Harness.until(() -> talk.getAdapter().getCount() == 3);

		// Filing with nothing ticked is refused; then B ticks the first and the last message (A's), not the middle one
		chat.findViewById(R.id.chat_main_medical_archives).performClick();
		// With archive mode on and nothing ticked, confirming raises a dialog rather than filing
		// anything.
		chat.findViewById(R.id.right_btn).performClick();
		assertTrue(Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("选择内容为空"));
		for (int i : new int[] { 0, 2 }) {
			talk.getAdapter().getView(i, null, talk).findViewById(R.id.iv_checkbox).performClick();
		}
		chat.findViewById(R.id.right_btn).performClick();
		// Filing completes asynchronously and is signalled by the success toast.
		Harness.until(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));

		chat.finish();
		main.findViewById(R.id.linearLayout_tab_2).performClick();
		ListAdapter own = rows(main, R.id.case_history_list_view);
		// A pull-down refresh makes the record book load again, so the filed entry is listed.
		pullDown(main.findViewById(R.id.case_history_list_view));
		Harness.until(() -> own.getCount() == 1);
		// The filed messages are numbered in list order with a blank line between them: messages 0
		// and 2 become items 1 and 2, and the unticked middle message is left out.
		assertTrue(row(own, 0), row(own, 0).endsWith("\n1.头晕两天\n\n2.多喝水\n"));
	}
}
