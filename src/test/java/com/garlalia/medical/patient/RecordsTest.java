/*
 * Drives a doctor's view of a patient's records through the app's real activities, against a local
 * stub server that each test seeds with accounts, friendships and records through Seed.
 * Robolectric starts no activity on its own, so every hop is made by hand: a click records an
 * intent, the test reads it from the shadow and creates the next screen with Harness, and results
 * go back through back(). Paging checks rest on the first page holding ten items, with a pull-up
 * adding the rest and a pull-down reloading page one alone. Failure cases stop the server or drop
 * the network mid-pull and check that the lists keep their rows.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.ArchivesActivity;
import com.garlalia.medical.patient.activity.BrowseMedicalRecordActivity;
import com.garlalia.medical.patient.activity.BrowseMedicalRecordsActivity;
import com.garlalia.medical.patient.activity.BrowseMedicalRecordsOverwriteActivity;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.DepositFragmentActivity;
import com.garlalia.medical.patient.activity.HealthRecordsActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.NewRecordsActivity;
import com.garlalia.medical.patient.activity.PatientAssortActivity;
import com.garlalia.medical.patient.activity.ViewPagerImageActivity;
import com.garlalia.medical.patient.base.activity.DeviceLayerActivity;
import com.garlalia.medical.patient.dao.UserFriendDao;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;
import stubserver.StubServer;

/** Doctor A's records of patient B, A and B friends. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * Static, so it keeps counting across the tests of one run and no two accounts get the same
	 * number. For example, the first test's friends() gives 13700000000 and 13700000001, and the
	 * next test's gives 13700000002 and 13700000003. The other prefixes used below draw from this
	 * same counter.
	 */
	private static int accounts;
	/**
	 * Set afresh before each test, and stopped and restarted on the same port by failing().
	 */
	private StubServer server;
	/**
	 * a and b are the phone numbers used to log in and to act as that user. aId and bId are the
	 * ids Seed.user returns, used wherever a call's parameters name a user.
	 */
	private String a, b, aId, bId;

	@Before
	public void friends() {
		// Both users must exist on this server before Seed.friends links them, hence this order.
		server = Harness.server();
		// %04d pads the counter to four digits, so the number keeps eleven digits while the
		// counter stays below 10000.
		a = "1370000" + String.format("%04d", accounts++);
		b = "1370000" + String.format("%04d", accounts++);
		aId = Seed.user(server, a, "pwd-a", "张医生", "1");
		bId = Seed.user(server, b, "pwd-b", "李四", "0");
		Seed.friends(server, a, b);
	}

	/** Lets the main looper run for a while (layout passes, posted work). */
	static void settle() {
		// Runs the queued and delayed main-thread tasks that fall due within one second of looper
		// time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Hands the finished activity's result to the one that started it, as Android does. */
	static void back(Activity finished, Activity to) {
		// The finished activity's own intent is passed as the request to match. Call this only
		// after that activity has set its result, which in these tests is once it is finishing.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** "add" on the records tab: the patient at the position of the picker's list is chosen. */
	static void pick(MainActivity main, int position, String name) {
		// The add button is read from main's tabs, so the records tab should be the one on screen.
		main.findViewById(R.id.fgm_menu_add).performClick();
		PatientAssortActivity pick = (PatientAssortActivity) Harness.next(main);
		ExpandableListView patients = pick.findViewById(R.id.patient_assort_list);
		// The expandable list has no child views until layout has run.
		settle();
		View row = patients.getChildAt(position);
		assertTrue(Harness.texts(patients), Harness.texts(row).contains(name));
		// getChildAt counts every laid-out row, group rows included, so position is a row on
		// screen and not a patient's index. The tests pass 1 for B and 3 for a later friend.
		patients.performItemClick(row, position, 0);
		// The picker finishes itself on the click, and its result is then handed to main by hand.
		assertTrue(pick.isFinishing());
		back(pick, main);
	}

	/** The records tab of the main screen, chosen by a tap on it. */
	static ListView recordList(Activity main) {
		main.findViewById(R.id.linearLayout_tab_2).performClick();
		settle();
		// The pull-to-refresh wrapper holds the ListView whose adapter carries one row per
		// patient.
		return ((PullToRefreshListView) main.findViewById(R.id.xListView)).getRefreshableView();
	}

	@Test
	public void recordsTabListsPatientsFromServerAndCacheAndAddOpensThem() {
		MainActivity main = Harness.login(a, "pwd-a");
		ListView list = recordList(main);
		// One row, because B is A's only friend.
		Harness.until(() -> list.getAdapter().getCount() == 1);
		settle();
		assertTrue(Harness.texts(list), Harness.texts(list).contains("李四"));

		// "add": pick B, whose records open
		pick(main, 1, "李四");
		// The screen is found by class, passing over any other screens main started in between.
		Activity records = started(main, BrowseMedicalRecordsOverwriteActivity.class);
		assertTrue(records instanceof BrowseMedicalRecordsOverwriteActivity);
		assertFalse(records.isFinishing());
		assertTrue(Harness.texts(records.getWindow().getDecorView()).contains("李四"));

		// the next start, without a network: the list comes from the local cache (the first main screen is left
		// open: once finishing, its timer ends the process)
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity again = Harness.launch(MainActivity.class, null);
		settle();
		// recordList taps the tab on the second screen; its single row can only come from the
		// local cache.
		assertEquals(1, recordList(again).getAdapter().getCount());
		assertTrue(Harness.texts(recordList(again)).contains("李四"));
	}

	/** A's records tab, and B's records opened by a tap on B's row (the only one). */
	private BrowseMedicalRecordsActivity openB(MainActivity main) {
		ListView list = recordList(main);
		// settled() idles the looper and returns false, so each failed check gives layout a chance
		// to add the rows.
		Harness.until(() -> list.getChildCount() > 0 || settled());
		// Row 0 is B, the only patient.
		list.getChildAt(0).performClick();
		return (BrowseMedicalRecordsActivity) Harness.next(main);
	}

	/** For until(): lets the main looper run for a while (layout passes too) between checks; always false. */
	private static boolean settled() {
		settle();
		return false;
	}

	/** The cards shown in B's records. */
	static LinearLayout cards(Activity records) {
		// Each child of this container is one record card, so the child counts below are counts of
		// records shown.
		return records.findViewById(R.id.item_container);
	}

	/** The device's camera: writes a picture to the file the capture intent names and hands it back. */
	static void takePicture() throws Exception {
		// This should be called right after the take-photo click, whose intent the application
		// recorded. That intent is launched as DeviceLayerActivity, which in turn starts the
		// capture for a result.
		Intent toDevice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity device = Harness.launch(DeviceLayerActivity.class, toDevice);
		Intent capture = shadowOf(device).getNextStartedActivityForResult().intent;
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 64×48 TYPE_INT_RGB image is all zeros, so the file holds a black JPEG. getPath maps to
		// a file only for a file: URI.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		// The data is null, as for a camera that writes to EXTRA_OUTPUT; the picture is found
		// through the file.
		shadowOf(device).receiveResult(capture, Activity.RESULT_OK, null);
	}

	@Test
	public void addedRecordWithPhotoShowsAtOnceAndAfterReopening() throws Exception {
		MainActivity main = Harness.login(a, "pwd-a");
		BrowseMedicalRecordsActivity records = openB(main);
		records.findViewById(R.id.go_new_records).performClick();
		NewRecordsActivity add = (NewRecordsActivity) Harness.next(records);
		((EditText) add.findViewById(R.id.health_records_content)).setText("急性咽炎");
		add.findViewById(R.id.health_records_takephoto).performClick();
		takePicture();
		// The captured picture shows as the form's single photo before it is sent.
		assertEquals(1, ((GridView) add.findViewById(R.id.health_records_photos)).getAdapter().getCount());
		add.findViewById(R.id.health_records_submit).performClick();
		// The form finishes only once the submit has had its reply.
		Harness.until(add::isFinishing);
		// The result tells the records screen to reload, and the new card then appears.
		back(add, records);
		Harness.until(() -> cards(records).getChildCount() == 1);
		assertCard(cards(records).getChildAt(0));

		// The reopened screen loads afresh, so the second check shows the record as the server
		// keeps it.
		records.finish();
		BrowseMedicalRecordsActivity again = openB(main);
		Harness.until(() -> cards(again).getChildCount() == 1);
		assertCard(cards(again).getChildAt(0));
	}

	private static void assertCard(View card) {
		assertTrue(Harness.texts(card), Harness.texts(card).contains("急性咽炎"));
		GridView photos = card.findViewById(R.id.images_browser);
		assertEquals(1, photos.getAdapter().getCount());
		// The photo is listed by a URL on the local server, not by the path of the file the camera
		// wrote.
		assertTrue(((String) photos.getAdapter().getItem(0)).startsWith("http://127.0.0.1:"));
	}

	/** A finger's tap in the middle of the view. */
	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		// The down and up events share one point and come 50 ms apart, so the view treats them as
		// a click.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// View posts its click on ACTION_UP, so the looper must run before the click takes effect.
		settle();
	}

	/** A finger dragging the content up from the bottom of the pull-to-refresh view, after scrolling to its end. */
	static void pullUp(PullToRefreshBase<?> view) {
		View inner = view.getRefreshableView();
		// A pull-up starts only from the end of the content, so the content is scrolled there
		// first.
		if (inner instanceof ListView) {
			((ListView) inner).setSelection(((ListView) inner).getCount() - 1);
		} else {
			// A refreshable view that is not a ListView is taken to be a ScrollView. ScrollView
			// clamps the offset, so the full height of its child reaches the bottom.
			inner.scrollTo(0, ((ScrollView) inner).getChildAt(0).getHeight());
		}
		settle();
		long t = SystemClock.uptimeMillis();
		// The drag starts at 80% of the height and makes five moves of a tenth each, covering half
		// the view. For an 800 px view that is down at 640, moves to 560, 480, 400, 320 and 240,
		// and up at 240.
		float x = view.getWidth() / 2f, y = view.getHeight() * 0.8f, step = view.getHeight() / 10f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 5 * step, 0));
	}

	/**
	 * Builds a JSON object from name/value pairs, for example params("content", "日志1") gives
	 * {"content":"日志1"}. No arguments give {}. An odd count throws on the last name, since it has
	 * no value.
	 */
	private JsonObject params(String... nameValue) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < nameValue.length; i += 2) {
			o.addProperty(nameValue[i], nameValue[i + 1]);
		}
		return o;
	}

	@Test
	public void pullingUpLoadsEveryPageTheLastIncluded() throws Exception {
		// Eleven visit records by A about B, and eleven health entries by B, the eleventh being
		// the newest.
		for (int i = 1; i <= 11; i++) {
			Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "诊断" + i));
			Seed.call(server, b, "saveUserHealthRecords", params("content", "日志" + i));
		}
		// Ten more patients, so A has eleven: a first page of ten, and an eleventh row after one
		// pull-up.
		for (int i = 0; i < 10; i++) {
			String other = "1380000" + String.format("%04d", accounts++);
			Seed.user(server, other, "pwd", "王" + i, "0");
			Seed.friends(server, a, other);
		}
		MainActivity main = Harness.login(a, "pwd-a");
		ListView list = recordList(main);
		Harness.until(() -> list.getCount() == 10);
		pullUp((PullToRefreshBase<?>) list.getParent());
		Harness.until(() -> list.getCount() == 11);

		// B's file is the oldest: the last row; B's visits, then B's health records
		list.setSelection(10);
		settle();
		assertTrue(Harness.texts(list.getChildAt(list.getChildCount() - 1)).contains("李四"));
		list.getChildAt(list.getChildCount() - 1).performClick();
		BrowseMedicalRecordsActivity records = (BrowseMedicalRecordsActivity) Harness.next(main);
		PullToRefreshBase<?> scroll = records.findViewById(R.id.pull_refresh_scrollview);
		// B's visits come first: ten, then all eleven after a pull-up.
		Harness.until(() -> cards(records).getChildCount() == 10);
		pullUp(scroll);
		Harness.until(() -> cards(records).getChildCount() == 11);
		// Switching to the health tab replaces the cards with the first ten health entries.
		records.findViewById(R.id.spb_radio_jk).performClick();
		Harness.until(() -> cards(records).getChildCount() == 10);
		pullUp(scroll);
		Harness.until(() -> cards(records).getChildCount() == 11);
		// The trailing newline keeps 日志10 and 日志11 from matching 日志1.
		assertTrue(Harness.texts(cards(records)).contains("日志1\n"));
		pullUp(scroll);
		// A third pull-up only shows the last-page toast, and the count stays at eleven.
		Harness.until(() -> "已是最后一页".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, cards(records).getChildCount());

		// the file reached by "add"
		pick(main, 1, "李四");
		Activity file = started(main, BrowseMedicalRecordsOverwriteActivity.class);
		PullToRefreshListView visits = file.findViewById(R.id.browse_records_overwrite_list_view);
		Harness.until(() -> visits.getRefreshableView().getCount() == 10);
		pullUp(visits);
		Harness.until(() -> visits.getRefreshableView().getCount() == 11);
		// Clears the earlier last-page toast, so that the wait below needs a new one.
		ShadowToast.reset();
		pullUp(visits);
		Harness.until(() -> "已是最后一页".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, visits.getRefreshableView().getCount());

		// a record added there: the reload shows page 1 alone, the new record first
		file.findViewById(R.id.browse_records_overwrite_archives).performClick();
		NewRecordsActivity add = (NewRecordsActivity) Harness.next(file);
		((EditText) add.findViewById(R.id.health_records_content)).setText("复诊");
		add.findViewById(R.id.health_records_submit).performClick();
		Harness.until(add::isFinishing);
		back(add, file);
		// The count first moves away from eleven, then must be ten: the reload shows page one
		// alone and does not add to the rows already held.
		Harness.until(() -> visits.getRefreshableView().getCount() != 11);
		assertEquals(10, visits.getRefreshableView().getCount());
		// The newest record is on top, so scrolling to row 0 shows the one just added.
		visits.getRefreshableView().setSelection(0);
		settle();
		assertTrue(Harness.texts(visits.getRefreshableView().getChildAt(0)).contains("复诊"));
	}

	/** A finger dragging the content down from the top of the pull-to-refresh view, after scrolling to its start. */
	static void pullDown(PullToRefreshBase<?> view) {
		View inner = view.getRefreshableView();
		if (inner instanceof ListView) {
			((ListView) inner).setSelection(0);
		} else {
			inner.scrollTo(0, 0);
		}
		settle();
		PatientAppTest.pullDown(view);
	}

	/** The texts of every row of the list, scrolled into view or not. */
	static String rowTexts(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built afresh from the adapter with no view to reuse, so rows that are
			// scrolled away count too.
			out.append(Harness.texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	/** The lines of the texts that are the word and a number: word n down to word 1, each once. */
	static void assertAllNewestFirst(String texts, String word, int n) {
		StringBuilder expected = new StringBuilder();
		for (int i = n; i >= 1; i--) {
			expected.append(word).append(i).append('\n');
		}
		// In multiline mode the pattern removes each whole line, with its newline, that is not
		// exactly the word followed by digits. The word goes into the pattern as is, so it must
		// hold no regex metacharacters.
		assertEquals(expected.toString(), texts.replaceAll("(?m)^(?!" + word + "\\d+$).*\n", ""));
	}

	/** A pull-up: the last page again says so and leaves the rows; the count is checked after the reply. */
	static void pullUpAtTheEnd(PullToRefreshBase<?> view, IntSupplier rows, int count) {
		// Clears any earlier toast, so that only this pull can end the wait.
		ShadowToast.reset();
		pullUp(view);
		Harness.until(() -> "已是最后一页".equals(ShadowToast.getTextOfLatestToast()));
		// Lets any row changes after the reply land before the count is read.
		settle();
		assertEquals(count, rows.getAsInt());
	}

	@Test
	public void visitTabOfBsRecordsPagesToTheEndOnceAndAPullDownShowsPageOne() throws Exception {
		// Thirteen records: a page of ten, then the other three after one pull-up.
		for (int i = 1; i <= 13; i++) {
			Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "诊断" + i));
		}
		BrowseMedicalRecordsActivity records = openB(Harness.login(a, "pwd-a"));
		PullToRefreshBase<?> scroll = records.findViewById(R.id.pull_refresh_scrollview);
		Harness.until(() -> cards(records).getChildCount() == 10);
		pullUp(scroll);
		Harness.until(() -> cards(records).getChildCount() == 13);
		assertAllNewestFirst(Harness.texts(cards(records)), "诊断", 13);
		pullUpAtTheEnd(scroll, () -> cards(records).getChildCount(), 13);
		pullDown(scroll);
		Harness.until(() -> cards(records).getChildCount() == 10);
		// After the pull-down, page one is back alone, and its first card is the newest, 诊断13.
		assertTrue(Harness.texts(cards(records).getChildAt(0)).contains("诊断13\n"));
	}

	/** Twelve visit records by the doctor and twelve health entries by the patient, oldest first. */
	void twelveOfEach() throws Exception {
		// Visits and health entries are saved in turns, so within each kind number 12 is the
		// newest.
		for (int i = 1; i <= 12; i++) {
			Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "诊断" + i));
			Seed.call(server, b, "saveUserHealthRecords", params("content", "日志" + i));
		}
	}

	@Test
	public void bothTabsOfTheFilePageFullyEachByItsOwnReplies() throws Exception {
		twelveOfEach();
		MainActivity main = Harness.login(a, "pwd-a");
		pick(main, 1, "李四");
		Activity file = started(main, BrowseMedicalRecordsOverwriteActivity.class);
		PullToRefreshListView visits = file.findViewById(R.id.browse_records_overwrite_list_view);
		PullToRefreshListView health = file.findViewById(R.id.browse_records_overwrite_jk_list_view);
		ListView visitList = visits.getRefreshableView(), healthList = health.getRefreshableView();
		// Both tabs load their first page of ten when the screen opens.
		Harness.until(() -> visitList.getCount() == 10 && healthList.getCount() == 10);
		pullUp(visits);
		Harness.until(() -> visitList.getCount() == 12);
		pullUpAtTheEnd(visits, visitList::getCount, 12);
		assertAllNewestFirst(rowTexts(visitList), "诊断", 12);

		// The second tab indicator is tapped by touch, and it exists only because TabHost runs its
		// own code.
		tap(((TabHost) file.findViewById(R.id.tabhost_browse_records_overwrite)).getTabWidget().getChildTabViewAt(1));
		pullUp(health);
		Harness.until(() -> healthList.getCount() == 12);
		assertAllNewestFirst(rowTexts(healthList), "日志", 12);
		pullUpAtTheEnd(health, healthList::getCount, 12);
		pullDown(health);
		Harness.until(() -> healthList.getCount() == 10);
		// The health tab's pull-down leaves the visit list's twelve rows as they were.
		assertEquals(12, visitList.getCount());
	}

	@Test
	public void theCaseFilePagesToTheEndOnceAndAPullDownShowsPageOne() throws Exception {
		for (int i = 1; i <= 12; i++) {
			Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "诊断" + i));
		}
		DepositFragmentActivity book = recordBook(Harness.login(a, "pwd-a"));
		settle();
		// Tab 1 of the record book lists the files that doctors keep about B. A's file is the only
		// one.
		tap(((TabHost) book.findViewById(R.id.tabhost_case_history)).getTabWidget().getChildTabViewAt(1));
		ListView files = ((PullToRefreshListView) book.findViewById(R.id.case_history_health_records_list_view))
				.getRefreshableView();
		Harness.until(() -> files.getChildCount() == 1 || settled());
		// The click goes to the inner view that opens the file, not to the row itself.
		files.getChildAt(0).findViewById(R.id.health_records_list).performClick();
		ArchivesActivity file = started(book, ArchivesActivity.class);
		PullToRefreshListView visits = file.findViewById(R.id.archives_list_view);
		ListView list = visits.getRefreshableView();
		// the list's first row is its pull-down tips header
		Harness.until(() -> list.getCount() == 1 + 10);
		pullUp(visits);
		// The wait is for any change, so the check below then sees exactly which records arrived.
		Harness.until(() -> list.getCount() != 1 + 10);
		assertAllNewestFirst(rowTexts(list), "诊断", 12);
		pullUpAtTheEnd(visits, list::getCount, 1 + 12);
		pullDown(visits);
		Harness.until(() -> list.getCount() == 1 + 10);
	}

	@Test
	public void aPhotoOfARecordOpensAndSwipesThroughTheRecordsPhotos() throws Exception {
		// The photo URLs point at the stub server's own files path, on the port it is running on.
		String files = "http://127.0.0.1:" + server.port() + "/files/";
		Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "复查", "photo",
				"[\"" + files + "p1.jpg\",\"" + files + "p2.jpg\"]"));
		BrowseMedicalRecordsActivity records = openB(Harness.login(a, "pwd-a"));
		Harness.until(() -> cards(records).getChildCount() == 1);
		GridView photos = cards(records).getChildAt(0).findViewById(R.id.images_browser);
		settle();
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		ViewPagerImageActivity viewer = (ViewPagerImageActivity) Harness.next(records);
		TextView index = viewer.findViewById(R.id.view_pager_image_index);
		// The index shows the current photo and the total, counted from one.
		assertEquals("1 / 2", index.getText().toString());
		StartupTest.swipeLeft(viewer.findViewById(R.id.view_pager_image_pager));
		// After one swipe left, the second of the two photos is shown.
		assertEquals("2 / 2", index.getText().toString());
	}

	/** Waits for the activity to start one of the given class (passing over others it starts) and creates it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T started(Activity from, Class<T> type) {
		// Each check looks at the next started intent. If it is of another class, it is dropped so
		// the one behind it can be seen; if there is none yet, the wait goes on.
		Harness.until(() -> {
			Intent next = shadowOf(from).peekNextStartedActivity();
			// Started intents must be explicit, since getComponent is read without a null check.
			if (next != null && !next.getComponent().getClassName().equals(type.getName())) {
				shadowOf(from).getNextStartedActivity();
			}
			return next != null && next.getComponent().getClassName().equals(type.getName());
		});
		return (T) Harness.next(from);
	}

	/** B writes to A; from the chat with B, A taps the picture by B's message: B's record book. */
	private DepositFragmentActivity recordBook(MainActivity main) throws Exception {
		// The message content is itself JSON with the text under txt.
		Seed.call(server, b, "sendMsg", params("userId", aId, "content", "{\"txt\":\"请看我的病历\"}"));
		// The main screen shows B's message once the app has received it.
		Harness.until(() -> Harness.texts(main.getWindow().getDecorView()).contains("请看我的病历") || settled());
		main.findViewById(R.id.zxlx_tt).performClick();
		ChatMainActivity chat = (ChatMainActivity) Harness.next(main);
		ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
		Harness.until(() -> Harness.texts(messages).contains("请看我的病历") || settled());
		// The last row on screen is B's newest message, and the avatar beside it opens B's record
		// book.
		messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.iv_userhead).performClick();
		return started(chat, DepositFragmentActivity.class);
	}

	@Test
	public void aHealthEntryAddedInBsRecordBookShowsInBsHealthArchive() throws Exception {
		DepositFragmentActivity book = recordBook(Harness.login(a, "pwd-a"));
		book.findViewById(R.id.case_history_archives).performClick();
		HealthRecordsActivity add = (HealthRecordsActivity) Harness.next(book);
		((EditText) add.findViewById(R.id.health_records_content)).setText("今天血压正常");
		add.findViewById(R.id.health_records_submit).performClick();
		Harness.until(add::isFinishing);
		back(add, book);
		// The book's first list is B's own health archive, which the result tells it to reload.
		ListView archive = ((PullToRefreshListView) book.findViewById(R.id.case_history_list_view)).getRefreshableView();
		Harness.until(() -> Harness.texts(archive).contains("今天血压正常") || settled());
		// The server also lists the entry first among B's health records, so it was saved for B
		// and not just shown.
		assertEquals("今天血压正常", Seed.call(server, b, "findUserHealthRecords", params()).getAsJsonObject()
				.getAsJsonArray("List").get(0).getAsJsonObject().get("content").getAsString());
	}

	@Test
	public void fromAChatBsRecordBookAndFromAFileRowTheCaseFile() throws Exception {
		// The degree is expected later in the case file's header.
		Seed.call(server, a, "saveDoctorInfo", params("academicDegree", "主任医师"));
		for (int i = 1; i <= 11; i++) {
			Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "诊断" + i));
		}
		// Twenty more doctors befriend B, so B's book lists 21 files: pages of 10, 20 and 21 rows.
		for (int i = 0; i < 20; i++) {
			String doctor = "1360000" + String.format("%04d", accounts++);
			Seed.user(server, doctor, "pwd", "赵医生" + i, "1");
			Seed.friends(server, doctor, b);
		}
		DepositFragmentActivity book = recordBook(Harness.login(a, "pwd-a"));
		settle();
		tap(((TabHost) book.findViewById(R.id.tabhost_case_history)).getTabWidget().getChildTabViewAt(1));
		PullToRefreshListView files = book.findViewById(R.id.case_history_health_records_list_view);
		ListView fileList = files.getRefreshableView();
		Harness.until(() -> fileList.getCount() == 10);
		pullUp(files);
		Harness.until(() -> fileList.getCount() == 20);
		pullUp(files);
		Harness.until(() -> fileList.getCount() == 21);

		// A's file about B is the oldest: the last row
		fileList.setSelection(20);
		settle();
		View row = fileList.getChildAt(fileList.getChildCount() - 1);
		assertTrue(Harness.texts(row).contains("张医生"));
		row.findViewById(R.id.health_records_list).performClick();
		ArchivesActivity file = started(book, ArchivesActivity.class);
		PullToRefreshListView visits = file.findViewById(R.id.archives_list_view);
		Harness.until(() -> Harness.texts(file.findViewById(R.id.archives_usertitle)).contains("主任医师")
				&& visits.getRefreshableView().getCount() == 11);
		assertTrue(Harness.texts(file.findViewById(R.id.archives_realName)).contains("张医生"));
	}

	@Test
	public void aPatientBefriendedAfterTheListLoadedOpensWhenTheReloadReplies() throws Exception {
		String c = "1350000" + String.format("%04d", accounts++);
		// C exists but is not A's friend yet when A logs in.
		String cId = Seed.user(server, c, "pwd-c", "钱七", "0");
		MainActivity main = Harness.login(a, "pwd-a");
		ListView list = recordList(main);
		// Only B is listed at this point.
		Harness.until(() -> list.getCount() == 1);
		// C accepts A's request: A's app reloads its friends on C's message
		Seed.friends(server, a, c);
		// The newFriend field in the message content is what prompts the app to reload its
		// friends.
		Seed.call(server, c, "sendMsg", params("userId", aId, "content",
				"{\"txt\":\"我已通过您的好友申请\",\"newFriend\":\"0\"}"));
		UserFriendDao friends = new UserFriendDao(main);
		// C is in the local friend table once the reload has had its reply.
		Harness.until(() -> friends.getUserFriendById(cId) != null || settled());

		pick(main, 3, "钱七");
		Activity records = started(main, BrowseMedicalRecordsOverwriteActivity.class);
		assertFalse(records.isFinishing());
		assertTrue(Harness.texts(records.getWindow().getDecorView()).contains("钱七"));
		// The records tab now lists C too.
		assertEquals(2, list.getCount());
	}

	/** True while the pull-to-refresh view shows a refresh in progress. */
	static boolean loading(View view) {
		return Harness.texts(view).contains("正在加载...");
	}

	/** The pull, with the backend stopped (its request fails as on a lost connection) until the refresh ends. */
	private void failing(PullToRefreshBase<?> view, java.util.function.Consumer<PullToRefreshBase<?>> pull)
			throws Exception {
		int port = server.port();
		// The port is kept so the server comes back on the same one, where the app and the photo
		// URLs built from server.port() still reach it.
		server.stop();
		try {
			pull.accept(view);
			Harness.until(() -> !loading(view));
		} finally {
			server.start(port);
		}
	}

	/** The device without a network from now on. */
	static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The pull, with no network: it sends nothing, and the refresh ends. */
	static void offlinePull(PullToRefreshBase<?> view, java.util.function.Consumer<PullToRefreshBase<?>> pull) {
		// The network stays off for the rest of the test.
		offline();
		pull.accept(view);
		Harness.until(() -> !loading(view));
	}

	@Test
	public void theRecordsTabAndTheFileEndAFailedPullKeepingTheirRowsAndAnOfflinePull() throws Exception {
		Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "诊断1"));
		Seed.call(server, b, "saveUserHealthRecords", params("content", "日志1"));
		MainActivity main = Harness.login(a, "pwd-a");
		ListView list = recordList(main);
		Harness.until(() -> list.getCount() == 1);
		PullToRefreshBase<?> patients = (PullToRefreshBase<?>) list.getParent();
		// The failed refresh must end with the patient list still shown and its one row still
		// there.
		failing(patients, RecordsTest::pullDown);
		assertTrue(patients.isShown());
		assertEquals(1, list.getCount());

		pick(main, 1, "李四");
		Activity file = started(main, BrowseMedicalRecordsOverwriteActivity.class);
		PullToRefreshListView visits = file.findViewById(R.id.browse_records_overwrite_list_view);
		PullToRefreshListView health = file.findViewById(R.id.browse_records_overwrite_jk_list_view);
		// The file screen shows one visit and one health entry.
		Harness.until(() -> visits.getRefreshableView().getCount() == 1 && health.getRefreshableView().getCount() == 1);
		failing(visits, RecordsTest::pullDown);
		assertTrue(visits.isShown());
		assertEquals(1, visits.getRefreshableView().getCount());
		tap(((TabHost) file.findViewById(R.id.tabhost_browse_records_overwrite)).getTabWidget().getChildTabViewAt(1));
		failing(health, RecordsTest::pullDown);
		assertEquals(1, health.getRefreshableView().getCount());
		// Offline, both pulls must end without a reply. After this, nothing in the test needs the
		// network.
		offlinePull(health, RecordsTest::pullDown);
		offlinePull(patients, RecordsTest::pullDown);
	}

	@Test
	public void theRecordBookAndTheCaseFileEndAFailedPullKeepingTheFilesRowsAndAnOfflinePull() throws Exception {
		Seed.call(server, a, "saveUserRecordsCourse", params("userId", bId, "diagnosis", "诊断1"));
		Seed.call(server, b, "saveUserHealthRecords", params("content", "日志1"));
		DepositFragmentActivity book = recordBook(Harness.login(a, "pwd-a"));
		// own is B's health archive, and files is the list of doctors' files about B.
		PullToRefreshListView own = book.findViewById(R.id.case_history_list_view);
		PullToRefreshListView files = book.findViewById(R.id.case_history_health_records_list_view);
		Harness.until(() -> own.getRefreshableView().getCount() == 1 && files.getRefreshableView().getCount() == 1);
		settle();
		failing(own, RecordsTest::pullDown);

		TabHost tabs = book.findViewById(R.id.tabhost_case_history);
		tap(tabs.getTabWidget().getChildTabViewAt(1));
		Harness.until(() -> files.getRefreshableView().getChildCount() == 1 || settled());
		files.getRefreshableView().getChildAt(0).findViewById(R.id.health_records_list).performClick();
		ArchivesActivity archive = started(book, ArchivesActivity.class);
		PullToRefreshListView visits = archive.findViewById(R.id.archives_list_view);
		// the list's first row is its pull-down tips header
		Harness.until(() -> visits.getRefreshableView().getCount() == 1 + 1);
		failing(visits, RecordsTest::pullDown);
		settle();
		// The header plus the one record stay after the failed pull.
		assertEquals(1 + 1, visits.getRefreshableView().getCount());
		assertTrue(Harness.texts(visits).contains("诊断1"));

		failing(files, RecordsTest::pullDown);
		tap(tabs.getTabWidget().getChildTabViewAt(0));
		offlinePull(own, RecordsTest::pullDown);
	}

	@Test
	public void theRecordScreenPagesEachListByItsOwnRepliesAndEndsAFailedOrOfflinePull() throws Exception {
		twelveOfEach();
		MainActivity main = Harness.login(a, "pwd-a");
		ListView patients = recordList(main);
		Harness.until(() -> patients.getChildCount() > 0 || settled());
		patients.getChildAt(0).performClick();
		// The intent from the row click is taken and launched as another class with the same
		// extras.
		Intent toRecords = shadowOf(main).getNextStartedActivity();
		toRecords.setClass(main, BrowseMedicalRecordActivity.class);
		BrowseMedicalRecordActivity records = Harness.launch(BrowseMedicalRecordActivity.class, toRecords);
		PullToRefreshListView own = records.findViewById(R.id.browse_records_overwrite_list_view);
		PullToRefreshListView watch = records.findViewById(R.id.browse_records_overwrite_jk_list_view);
		ListView ownList = own.getRefreshableView(), watchList = watch.getRefreshableView();
		// each list's first two rows are its headers
		Harness.until(() -> ownList.getCount() == 2 + 10 && watchList.getCount() == 2 + 10);
		pullUp(own);
		Harness.until(() -> ownList.getCount() == 2 + 12);
		// After the failed pull-down, the twelve rows loaded so far stay.
		failing(own, RecordsTest::pullDown);
		assertTrue(own.isShown());
		assertEquals(2 + 12, ownList.getCount());

		// This button switches the screen to the health list.
		records.findViewById(R.id.browse_medical_records_jkda).performClick();
		settle();
		pullUp(watch);
		Harness.until(() -> watchList.getCount() == 2 + 12);
		assertAllNewestFirst(rowTexts(watchList), "日志", 12);
		failing(watch, RecordsTest::pullDown);
		offlinePull(watch, RecordsTest::pullDown);
	}

	@Test
	public void aPatientOutsideTheFriendsOpensWithoutPhotoAreasAndATapOnTheHeaderStaysPut() throws Exception {
		String c = "1350000" + String.format("%04d", accounts++);
		String cId = Seed.user(server, c, "pwd-c", "钱七", "0");
		// C has a record by A without being a friend, so the records tab lists two patients.
		Seed.call(server, a, "saveUserRecordsCourse", params("userId", cId, "diagnosis", "初诊"));
		MainActivity main = Harness.login(a, "pwd-a");
		ListView list = recordList(main);
		Harness.until(() -> list.getChildCount() == 2 || settled());
		// The order of the two rows is not fixed, so C's row is chosen by its name.
		View row = Harness.texts(list.getChildAt(0)).contains("钱七") ? list.getChildAt(0) : list.getChildAt(1);
		row.performClick();
		BrowseMedicalRecordsActivity records = (BrowseMedicalRecordsActivity) Harness.next(main);
		Harness.until(() -> cards(records).getChildCount() == 1);
		settle();
		// The card's photo area is not shown for a patient outside A's friends.
		assertFalse(cards(records).getChildAt(0).findViewById(R.id.images_browser_view).isShown());
		// Drains the intents recorded so far, so the check below sees only what the header tap
		// starts.
		while (shadowOf(records).getNextStartedActivity() != null) {
			// what the screen started before the tap
		}
		records.findViewById(R.id.browse_records_line).performClick();
		// The header tap must start no screen.
		assertEquals(null, shadowOf(records).getNextStartedActivity());
	}
}
