/*
 * Exercises the doctor app's profile screen against the stub server: the head photo from camera
 * and gallery through a crop, the name and nickname pages, sex, birthday, the three-level area
 * picker and the certification tab. Helpers log a doctor in, open the profile from the Me tab,
 * hand finished child screens' results back to their parents by hand, find views by their text,
 * and read the account back from the server as another user. leave makes the app reload the
 * current user, so checks of reloaded values come after it. Native graphics mode gives real
 * pixels, which the photo checks compare by colour.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.PerfectInfoActivity;
import com.garlalia.medical.patient.activity.PersonalDataActivity;
import com.garlalia.medical.patient.activity.UpdateInfoPageActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.google.gson.JsonObject;
import com.tellabex.picker.WheelView;
import com.tellabex.picker.placepicker.Place;
import com.tellabex.picker.placepicker.PlaceDlgPicker;
import com.tellabex.picker.placepicker.PlacePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;

/** The user's own profile in the doctor app: head photo, name, nickname, sex, birthday, area, certification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	/**
	 * The one password every account in this class is seeded with, so login can reuse it for
	 * accounts seeded in earlier steps.
	 */
	static final String PWD = "secret1";
	/**
	 * Mobile of the observer account, which onServer creates on first use and keeps for the rest
	 * of the run.
	 */
	static String observer;

	/** Logs the doctor with this mobile in and opens the Me tab. */
	static MainActivity login(String mobile, boolean seed) {
		// With seed false, login uses an account that already exists, as the restart in the
		// head-photo test does.
		if (seed) {
			Seed.user(Harness.server(), mobile, PWD, "王医生", "1");
		}
		MainActivity main = Harness.login(mobile, PWD);
		main.findViewById(R.id.linearLayout_tab_4).performClick();
		// Waits until the Me tab's header exists, because open clicks it next.
		Harness.until(() -> main.findViewById(R.id.fgm4_linearLayout2) != null);
		return main;
	}

	/** Opens the profile from the Me tab, as a tap on its header does. */
	static ActivityController<PerfectInfoActivity> open(MainActivity main) {
		main.findViewById(R.id.fgm4_linearLayout2).performClick();
		// The profile is built through setup from the intent recorded when it was started for a
		// result, so the test holds its controller and can pause, stop and destroy it later.
		return Robolectric.buildActivity(PerfectInfoActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
	}

	/**
	 * Leaves the profile by its back button, handing its result to the Me tab when that started it (main not
	 * null); waits for the user reloaded from the server.
	 */
	static void leave(ActivityController<PerfectInfoActivity> profile, MainActivity main) {
		// The user object is taken before leaving; a different object later means the app has
		// reloaded it.
		User before = GarlaliaApp.getInstance().getCurrentUser();
		click(profile.get(), "返回");
		if (main != null) {
			result(main, profile.get());
		}
		profile.pause().stop().destroy();
		// The comparison is by reference, so any new user object ends the wait, even one with the
		// same values.
		Harness.until(() -> GarlaliaApp.getInstance().getCurrentUser() != before);
	}

	static PerfectInfoActivity reopen(ActivityController<PerfectInfoActivity> profile, MainActivity main) {
		leave(profile, main);
		return open(main).get();
	}

	/** Hands the finished child's result to the activity that started it. */
	static void result(Activity parent, Activity child) {
		// Results are handed over only from a child that has finished, so a screen that did not
		// finish fails here.
		assertTrue(child.isFinishing());
		// The child's own start intent identifies the request: receiveResult looks it up among the
		// parent's started-for-result intents to find the request code.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	static void click(View root, String text) {
		View v = find(root, text);
		// A missing text fails with the text in the message rather than as a null pointer.
		assertTrue("no " + text, v != null);
		v.performClick();
	}

	static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	/**
	 * Clicks an item of the most recent dialog, which is the sheet the panels open.
	 */
	static void sheet(String item) {
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
	}

	/**
	 * Depth-first search in child order for the first TextView, buttons included, whose text
	 * equals the string exactly; returns null when none does.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The account's record as the server gives it to another user. */
	static JsonObject onServer(String mobile) {
		try {
			// The observer is seeded as a patient, so the server answers with the account as other
			// users see it.
			if (observer == null) {
				Seed.user(Harness.server(), observer = "13900000099", PWD, "旁观者", "0");
			}
			JsonObject p = new JsonObject();
			p.addProperty("mobile", mobile);
			// field then reads one key as a string and throws NullPointerException if the reply
			// lacks that key.
			return Seed.call(Harness.server(), observer, "findUserInfoByMobile", p).getAsJsonObject();
		} catch (Exception e) {
			// Failures become an AssertionError, so callers inside Harness.until lambdas need no
			// throws clause.
			throw new AssertionError(e);
		}
	}

	static String field(String mobile, String key) {
		return onServer(mobile).get(key).getAsString();
	}

	/** The colour at the middle of the picture the view shows. */
	static int centre(ImageView view) {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Only the centre pixel is sampled, so a border or mask around the picture does not
		// matter.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static boolean shows(ImageView view, int colour) {
		int c = centre(view);
		// Each channel may differ from the colour by at most 39, which allows for JPEG loss and
		// scaling; a picture read back as (220, 20, 10) still counts as red.
		return Math.abs(Color.red(c) - Color.red(colour)) < 40 && Math.abs(Color.green(c) - Color.green(colour)) < 40
				&& Math.abs(Color.blue(c) - Color.blue(colour)) < 40;
	}

	/**
	 * A square bitmap filled with one colour, used for every photo step.
	 */
	static Bitmap picture(int colour, int size) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}

	/** Plays the crop app: answers the crop request with a 100x100 picture of the colour. */
	static void crop(PerfectInfoActivity pi, int colour) {
		IntentForResult crop = shadowOf(pi).getNextStartedActivityForResult();
		// The app asks for its crop by this action name, and the result's data extra carries the
		// cropped bitmap, the way a crop app returns it.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(pi).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(colour, 100)));
	}

	@Test
	public void headPhotoFromCameraAndFromGallery() throws Exception {
		MainActivity main = login("13800000011", true);
		ActivityController<PerfectInfoActivity> profile = open(main);
		PerfectInfoActivity pi = profile.get();
		ImageView head = pi.findViewById(R.id.perfect_info_head_portrait);

		// the camera writes its photo where it is asked to, then the crop returns the picture
		pi.findViewById(R.id.my_image_panel).performClick();
		// The camera item starts the capture with an output URI, and the test writes a 300x300 red
		// JPEG there before reporting OK.
		sheet("拍照");
		IntentForResult camera = shadowOf(pi).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			picture(Color.RED, 300).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(pi).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The crop answers red, so both the upload toast and the head view must reflect it.
		crop(pi, Color.RED);
		Harness.until(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()) && shows(head, Color.RED));
		String cameraHead = field("13800000011", "head");
		// After the upload, the server holds an http address for the head.
		assertTrue(cameraHead.startsWith("http"));

		// a gallery pick goes to the crop as well
		pi.findViewById(R.id.my_image_panel).performClick();
		sheet("本地图片");
		IntentForResult gallery = shadowOf(pi).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery answers with a content URI, which the app also sends to the crop; this time
		// the crop returns blue.
		shadowOf(pi).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Clears the toast so the wait below cannot pass on the first upload's identical message.
		ShadowToast.reset();
		crop(pi, Color.BLUE);
		Harness.until(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()) && shows(head, Color.BLUE));
		// The second upload changes the head address held on the server.
		assertTrue(!cameraHead.equals(field("13800000011", "head")));

		// Leaving hands the result to the Me tab, whose face view must then show the blue head.
		leave(profile, main);
		ImageView face = main.findViewById(R.id.fgm4_image_face);
		Harness.until(() -> shows(face, Color.BLUE));

		// A new login of the same account without seeding shows the blue head again, so the photo
		// lasts across logins.
		MainActivity restarted = login("13800000011", false);
		ImageView face2 = restarted.findViewById(R.id.fgm4_image_face);
		Harness.until(() -> shows(face2, Color.BLUE));
	}

	@Test
	public void realNameAndNickname() throws Exception {
		MainActivity main = login("13800000012", true);
		ActivityController<PerfectInfoActivity> profile = open(main);
		PerfectInfoActivity pi = profile.get();

		pi.findViewById(R.id.perfect_info_name_line).performClick();
		// The name line starts the edit page for a result, and the test launches that page from
		// the recorded intent.
		Activity page = Harness.launch(UpdateInfoPageActivity.class,
				shadowOf(pi).getNextStartedActivityForResult().intent);
		assertEquals("修改姓名", text(page, R.id.update_title));
		((EditText) page.findViewById(R.id.update_value)).setText("李医生 ");
		// The typed name ends in a space that the profile later shows without.
		click(page, "保存");
		Harness.until(page::isFinishing);
		result(pi, page);
		assertEquals("李医生", text(pi, R.id.perfect_info_name));

		// the nickname page replaces the profile, and opens a new one when saved
		pi.findViewById(R.id.perfect_info_nickname_line).performClick();
		// The profile has finished by now, so its result goes to main and its controller is torn
		// down, and the wait then sees the reloaded user as leave would.
		page = Harness.next(pi);
		result(main, pi);
		User before = GarlaliaApp.getInstance().getCurrentUser();
		profile.pause().stop().destroy();
		Harness.until(() -> GarlaliaApp.getInstance().getCurrentUser() != before);
		assertEquals("修改昵称", text(page, R.id.update_title));
		((EditText) page.findViewById(R.id.update_value)).setText("老李");
		click(page, "保存");
		Harness.until(page::isFinishing);
		// Saving the nickname starts a new profile screen, built here from the intent the page
		// started.
		profile = Robolectric.buildActivity(PerfectInfoActivity.class, shadowOf(page).getNextStartedActivity()).setup();
		assertEquals("老李", text(profile.get(), R.id.perfect_info_nickname));

		assertEquals("李医生", field("13800000012", "realName"));
		assertEquals("老李", field("13800000012", "nickName"));
		assertEquals("李医生", text(main, R.id.fgm4_realName));
		// null skips the result hand-off, because this profile was started by the nickname page
		// and not by main.
		leave(profile, null);
		pi = open(main).get();
		assertEquals("李医生", text(pi, R.id.perfect_info_name));
		assertEquals("老李", text(pi, R.id.perfect_info_nickname));
		// leaving stored the user the server gave back
		assertEquals("老李", new UserDao(pi).getUserInfo().getNickName());
	}

	@Test
	public void sex() {
		MainActivity main = login("13800000013", true);
		ActivityController<PerfectInfoActivity> profile = open(main);
		assertEquals("未设置", text(profile.get(), R.id.perfect_info_sex));
		profile.get().findViewById(R.id.perfect_info_sex_panel).performClick();
		sheet("女");
		assertEquals("女", text(profile.get(), R.id.perfect_info_sex));
		// The server holds the choice as the code "2" rather than as the label.
		Harness.until(() -> "2".equals(field("13800000013", "sex")));
		// reopen leaves and opens the profile again, so the label is rebuilt from the reloaded
		// user.
		assertEquals("女", text(reopen(profile, main), R.id.perfect_info_sex));
	}

	@Test
	public void birthdayPickedOrCancelled() {
		MainActivity main = login("13800000014", true);
		ActivityController<PerfectInfoActivity> profile = open(main);
		PerfectInfoActivity pi = profile.get();

		pi.findViewById(R.id.perfect_info_birthday_panel).performClick();
		// Cancelling the picker leaves the label at its unset text and the server's birthday
		// empty.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("未设置", text(pi, R.id.perfect_info_birthday));
		assertEquals("", field("13800000014", "birthday"));

		pi.findViewById(R.id.perfect_info_birthday_panel).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month index 4 shows as 05 in the text.
		dialog.getDatePicker().updateDate(1980, 4, 7);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A final copy of pi for the lambda, because pi is reassigned below.
		PerfectInfoActivity shown = pi;
		Harness.until(() -> "1980-05-07".equals(text(shown, R.id.perfect_info_birthday))
				&& "1980-05-07".equals(field("13800000014", "birthday")));

		pi = reopen(profile, main);
		assertEquals("1980-05-07", text(pi, R.id.perfect_info_birthday));
		// the picker opens on the stored date
		pi.findViewById(R.id.perfect_info_birthday_panel).performClick();
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		// The picker opens again on the stored date, still with the 0-based month 4.
		assertEquals("1980-4-7", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
	}

	/** Taps the named row of a place list; returns the next level's screen, or null when this level closed. */
	static Activity pick(Activity level, String name) {
		ListView list = level.findViewById(R.id.address_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched on the adapter's item, which is the place name itself.
			if (name.equals(list.getAdapter().getItem(i))) {
				// performItemClick with the rendered row fires the list's item listener as a tap
				// would; the position is also passed as the id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				// The last level closes itself with a result. Any other level starts the next
				// PlaceDlgPicker for a result, and that picker is launched here.
				return level.isFinishing() ? null
						: Harness.launch(PlaceDlgPicker.class, shadowOf(level).getNextStartedActivityForResult().intent);
			}
		}
		// A name missing from a level fails the test, rather than returning null, which would read
		// as a level that closed.
		throw new AssertionError("no " + name);
	}

	@Test
	public void areaThroughProvinceCityDistrict() {
		MainActivity main = login("13800000015", true);
		ActivityController<PerfectInfoActivity> profile = open(main);
		PerfectInfoActivity pi = profile.get();
		pi.findViewById(R.id.perfect_info_area_panel).performClick();
		Activity provinces = Harness.launch(PlaceDlgPicker.class,
				shadowOf(pi).getNextStartedActivityForResult().intent);
		Activity cities = pick(provinces, "浙江省");
		Activity districts = pick(cities, "杭州市");
		// Picking a district ends the chain, so results then go back one level at a time,
		// innermost first.
		assertEquals(null, pick(districts, "西湖区"));
		result(cities, districts);
		result(provinces, cities);
		result(pi, provinces);
		// The profile joins the three names with single spaces.
		assertEquals("浙江省 杭州市 西湖区", text(pi, R.id.perfect_info_area));
		Harness.until(() -> "西湖区".equals(field("13800000015", "district")));
		assertEquals("浙江省", field("13800000015", "province"));
		assertEquals("杭州市", field("13800000015", "city"));
		assertEquals("浙江省 杭州市 西湖区", text(reopen(profile, main), R.id.perfect_info_area));
	}

	@Test
	public void doctorCertificationDetails() {
		MainActivity main = login("13800000016", true);
		ActivityController<PerfectInfoActivity> profile = open(main);
		PerfectInfoActivity pi = profile.get();
		TabHost tabs = pi.findViewById(R.id.tabhost_perfect);
		// The second tab holds the certification form, and the edit button switches between edit
		// and save.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals(View.VISIBLE, pi.findViewById(R.id.tab2_conten).getVisibility());
		Button edit = pi.findViewById(R.id.perfect_info_edit_or_save);
		assertEquals("编辑", edit.getText().toString());
		edit.performClick();
		assertEquals("保存", edit.getText().toString());
		// ids and values run in step with keys below: the seven fields map, in order, to the
		// server's doctorInfo keys, so the first field's text goes to hospital.
		int[] ids = { R.id.perfect_info_work_unit, R.id.perfect_info_work_department, R.id.perfect_info_position,
				R.id.perfect_info_degree, R.id.perfect_info_be_good_at, R.id.perfect_info_introduction,
				R.id.perfect_info_personality_information };
		String[] values = { "市一医院", "心内科", "主任医师", "博士", "医学院", "论文十篇", "科室二十人" };
		for (int i = 0; i < ids.length; i++) {
			((EditText) pi.findViewById(ids[i])).setText(values[i]);
		}
		edit.performClick();
		// The second click saves, and the button goes back to edit once the success toast shows.
		Harness.until(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("编辑", edit.getText().toString());
		JsonObject doctorInfo = onServer("13800000016").getAsJsonObject("doctorInfo");
		String[] keys = { "hospital", "dept", "title", "academicDegree", "educationBg", "academicAch", "deptSurvey" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(values[i], doctorInfo.get(keys[i]).getAsString());
		}

		PerfectInfoActivity again = reopen(profile, main);
		// leaving reloaded the user with the doctor's title and degree
		assertEquals("主任医师", GarlaliaApp.getInstance().getCurrentUser().getTitle());
		assertEquals("博士", GarlaliaApp.getInstance().getCurrentUser().getAcademicDegree());
		// The form fills after the screen opens, so the test waits for its last field before
		// checking all seven.
		Harness.until(() -> "科室二十人".equals(text(again, R.id.perfect_info_personality_information)));
		for (int i = 0; i < ids.length; i++) {
			assertEquals(values[i], text(again, ids[i]));
		}
	}

	@Test
	public void doctorDetailsShowWhenTheReplyLacksOne() throws Exception {
		String id = Seed.user(Harness.server(), "13800000017", PWD, "王医生", "1");
		JsonObject p = new JsonObject();
		p.addProperty("hospital", "市一医院");
		Seed.call(Harness.server(), "13800000017", "saveDoctorInfo", p);
		// Removes one key directly from the server's stored doctorInfo, so the next profile load
		// gets a reply without it.
		Map<?, ?> users = (Map<?, ?>) ReminderTest.field(ReminderTest.field(Harness.server(), "store"), "users");
		((JsonObject) ReminderTest.field(users.get(id), "doctorInfo")).remove("educationBg");
		PerfectInfoActivity pi = open(login("13800000017", false)).get();
		// The work unit still appears, so a missing key does not stop the other details from
		// filling in.
		Harness.until(() -> "市一医院".equals(text(pi, R.id.perfect_info_work_unit)));
	}

	/** The place data with a province whose second city has no districts, while the job runs. */
	@SuppressWarnings("unchecked")
	static void withIsland(Runnable job) throws Exception {
		// Reaches the place data's private map by reflection and adds a province with two cities:
		// one with a single district and one with none.
		Map<String, Map<String, String[]>> places = (Map<String, Map<String, String[]>>) ReminderTest
				.field(Place.loadPlace(), "places");
		Map<String, String[]> cities = new LinkedHashMap<String, String[]>();
		cities.put("海口市", new String[] { "龙华区" });
		// An empty district array, the case that the area tests check for a city without
		// districts.
		cities.put("三沙市", new String[0]);
		places.put("海南省", cities);
		try {
			job.run();
		} finally {
			// Runs whether or not the job throws, so the added province is always taken out again.
			places.remove("海南省");
		}
	}

	@Test
	public void areaOfACityWithoutDistricts() throws Exception {
		MainActivity main = login("13800000018", true);
		PerfectInfoActivity pi = open(main).get();
		withIsland(() -> {
			pi.findViewById(R.id.perfect_info_area_panel).performClick();
			Activity provinces = Harness.launch(PlaceDlgPicker.class,
					shadowOf(pi).getNextStartedActivityForResult().intent);
			Activity cities = pick(provinces, "海南省");
			// A city with no districts closes the city level itself, so only two levels hand
			// results back.
			assertEquals(null, pick(cities, "三沙市"));
			result(provinces, cities);
			result(pi, provinces);
		});
		// The text keeps the space after the city even though the district is empty.
		assertEquals("海南省 三沙市 ", text(pi, R.id.perfect_info_area));
		Harness.until(() -> "三沙市".equals(field("13800000018", "city")));
		// The server stores the missing district as an empty string.
		assertEquals("", field("13800000018", "district"));
	}

	@Test
	public void wheelPlacePickerGivesWhatItShows() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		withIsland(() -> {
			// Builds the wheel picker on a starting province, city and district; getPlace joins
			// the wheels' current items with spaces.
			PlacePicker picker = PlacePicker.builder(host, null).initPlacePicker("浙江省", "杭州市", "西湖区");
			WheelView province = picker.getView().findViewById(R.id.timepicker_province);
			WheelView city = picker.getView().findViewById(R.id.timepicker_city);
			assertEquals("浙江省 杭州市 西湖区", picker.getPlace());
			// Moving the city wheel to index 1 must also move the district wheel to that city's
			// district.
			city.setCurrentItem(1);
			assertEquals("浙江省 宁波市 海曙区", picker.getPlace());
			// Index 3 selects the added province in this data. Its second city has no districts,
			// so the place ends with a trailing space.
			province.setCurrentItem(3);
			city.setCurrentItem(1);
			assertEquals("海南省 三沙市 ", picker.getPlace());
		});
	}

	@Test
	public void personalDataShowsTheMobile() {
		Seed.user(Harness.server(), "13800000019", PWD, "王医生", "1");
		String patient = Seed.user(Harness.server(), "13900000019", PWD, "张三", "0");
		Seed.friends(Harness.server(), "13800000019", "13900000019");
		MainActivity main = Harness.login("13800000019", PWD);
		// The record passed in carries no mobile, so the test first waits until the patient is in
		// the local friend table.
		Harness.until(() -> new UserFriendDao(main).getUserFriendById(patient) != null);
		UserRecords record = new UserRecords();
		record.setUserId(patient);
		record.setUserName("张三");
		record.setSex("1");
		record.setAge("30");
		// The record travels in the launch intent as the USER_RECORD extra.
		Activity data = Harness.launch(PersonalDataActivity.class, new Intent().putExtra("USER_RECORD", record));
		assertEquals("13900000019", text(data, R.id.personal_data_mobile));
	}

	@Test
	public void picturesKeepTheirSources() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		// a chat picture already of the masked size leaves the loader's cached one usable
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, a.getResources().getDisplayMetrics());
		File square = new File(a.getCacheDir(), "square.png");
		try (FileOutputStream f = new FileOutputStream(square)) {
			picture(Color.RED, size).compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		ImageView plain = new ImageView(a), masked = new ImageView(a);
		BitmapHelper.setLocalBitmap(a, plain, square.getPath());
		Harness.until(() -> plain.getDrawable() != null);
		BitmapHelper.setAsyncMaskBitmap(a, masked, square.getPath(), true);
		Harness.until(() -> masked.getDrawable() != null);
		// The masked load must not recycle the bitmap that the plain view still shows.
		assertFalse(((BitmapDrawable) plain.getDrawable()).getBitmap().isRecycled());

		// a picture neither PNG nor JPEG becomes a JPEG beside it
		File webp = new File(a.getCacheDir(), "photo.webp");
		// WEBP stands for a format that is neither PNG nor JPEG.
		try (FileOutputStream f = new FileOutputStream(webp)) {
			picture(Color.BLUE, 50).compress(Bitmap.CompressFormat.WEBP, 100, f);
		}
		long before = webp.length();
		// toJpg returns the path of a JPEG written beside the source, with the same name and a
		// .jpg extension; the source keeps its length, so it is left in place.
		String jpg = BitmapHelper.toJpg(a, webp.getPath());
		assertEquals(new File(a.getCacheDir(), "photo.jpg").getPath(), jpg);
		assertEquals(before, webp.length());
	}
}
