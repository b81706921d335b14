/*
 * Exercises the doctor app's contact features against the backend: mobile search, friend requests,
 * address-book filtering, groups, moving and deleting friends, and the QR card. Each test seeds
 * its own accounts with distinct numbers and logs in through Harness. It then walks between
 * screens by taking the intent the app started and launching it, passing results back to the
 * parent with back(). Screens are checked through the joined text of their view tree, toasts and
 * the latest dialog. The other party's acts are made by calling the backend directly as that
 * account.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.AddOrDelActivity;
import com.garlalia.medical.patient.activity.AddressBookActivity;
import com.garlalia.medical.patient.activity.ChangeGroupActivity;
import com.garlalia.medical.patient.activity.DoctorInfoActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.MaxCardActivity;
import com.garlalia.medical.patient.activity.NewFriendSendActivity;
import com.garlalia.medical.patient.activity.OneselfDataActivity;
import com.garlalia.medical.patient.activity.PersonalDataPatActivity;
import com.garlalia.medical.patient.activity.SearchFriendActivity;
import com.garlalia.medical.patient.activity.UserInfoActivity;
import com.garlalia.medical.patient.sweep.SweepMainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;
import stubserver.StubServer;

/** The doctor app's address book, search, requests, groups, profiles and QR card (doctor A). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * The password shared by every seeded account.
	 */
	static final String PW = "secret5";

	static StubServer s() {
		return Harness.server();
	}

	/**
	 * Reads the arguments as key, value pairs, e.g. json("friendId", a) gives {"friendId": a}.
	 */
	static JsonObject json(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}

	/** The started intent for type, if one is waiting (others started meanwhile are passed over). */
	static Intent take(Class<?> type) {
		Intent i;
		// Reads the application's queue, so activities started from any screen show up;
		// non-matching intents are dropped, and null is returned once the queue is empty.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}

	/** The activity of this type, created and resumed once the app has started it. */
	static <T extends Activity> T open(Class<T> type) {
		Intent[] i = new Intent[1];
		// Polls until the intent appears, since many screens start the next one only after a
		// backend reply.
		Harness.until(() -> (i[0] = take(type)) != null);
		return Harness.launch(type, i[0]);
	}

	/** The request code the app started type with. */
	static int requestCode(Activity from, Class<?> type) {
		ShadowActivity.IntentForResult i;
		// Walks the activity's for-result starts, skipping others; with no match it fails the test
		// with an AssertionError.
		while ((i = shadowOf(from).getNextStartedActivityForResult()) != null) {
			if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(type.getName())) {
				return i.requestCode;
			}
		}
		throw new AssertionError(type + " not started for a result");
	}

	/** Shows the 我 tab and clicks the entry with this id. */
	static void me(MainActivity main, int id) {
		// The entry is awaited because the tab's content may not exist right after the click.
		main.findViewById(R.id.linearLayout_tab_4).performClick();
		Harness.until(() -> main.findViewById(id) != null);
		main.findViewById(id).performClick();
	}

	/** Hands the finished child's result back to the activity that started it. */
	static void back(Activity parent, Activity child) {
		// Robolectric does not deliver results between activities. The child's own launch intent
		// is passed so the parent's shadow can match it to the request it made.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static String texts(Activity a) {
		return Harness.texts(a.getWindow().getDecorView());
	}

	/** The visible view showing exactly this text, or null. */
	static View find(View root, String text) {
		// Hidden subtrees are skipped entirely, so a text that is present but not visible is not
		// found.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The list row (the list's own child) that shows this text. */
	static View row(View root, String text) {
		View v = find(root, text);
		// Climbs from the matching text to the view directly inside the list, which is what gets
		// the row's click listener.
		while (!(v.getParent() instanceof AbsListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	static View row(Activity a, String text) {
		return row(a.getWindow().getDecorView(), text);
	}

	static void confirmSweetAlert() {
		ShadowDialog.getLatestDialog().findViewById(R.id.tellabex_sweet_confirm).performClick();
	}

	/** Opens the address book from the 我 tab. */
	static AddressBookActivity addressBook(MainActivity main) {
		me(main, R.id.my_mail_list);
		return open(AddressBookActivity.class);
	}

	/** The address book's groups expanded, waiting until it shows (or stops showing) the name. */
	static String book(AddressBookActivity book, String name, boolean shown) {
		ExpandableListView list = book.findViewById(R.id.address_book_list);
		Harness.until(() -> {
			// Every group is expanded on each poll, since a reload can show them collapsed again.
			for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
				list.expandGroup(i);
			}
			// The texts are joined with line breaks, so name + "\n" requires the name to end a
			// text line.
			return texts(book).contains(name + "\n") == shown;
		});
		return texts(book);
	}

	static SearchFriendActivity search(MainActivity main, String mobile) {
		main.findViewById(R.id.go_search_friend).performClick();
		SearchFriendActivity search = open(SearchFriendActivity.class);
		// A null mobile only opens the search screen.
		if (mobile != null) {
			((EditText) search.findViewById(R.id.search_mobile)).setText(mobile);
			search.findViewById(R.id.search_friend_mobile).performClick();
		}
		return search;
	}

	@Test
	public void searchShowsCardAndSendsRequestThatOnceAcceptedJoinsAddressBook() throws Exception {
		String a = Seed.user(s(), "13950050001", PW, "王医生", "1");
		Seed.user(s(), "13950050002", PW, "张三", "0");
		MainActivity main = Harness.login("13950050001", PW);
		SearchFriendActivity search = search(main, "13950050002");
		UserInfoActivity card = open(UserInfoActivity.class);
		// The card must have been started for a result with request code 1001.
		assertEquals(1001, requestCode(search, UserInfoActivity.class));
		assertTrue(texts(card).contains("张三\n手机号\n13950050002\n加为好友\n"));
		card.findViewById(R.id.user_info_addfriendbtn).performClick();
		NewFriendSendActivity send = open(NewFriendSendActivity.class);
		assertEquals("我是王医生请加我。", ((EditText) send.findViewById(R.id.add_friend_message)).getText().toString());
		send.findViewById(R.id.add_friend_send).performClick();
		Harness.until(send::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		// B accepts in the patient app: the two are friends, and A's address book shows B
		Seed.call(s(), "13950050002", "agreedToAddFriend", json("friendId", a, "groupName", "我的医生", "permission", "1"));
		book(addressBook(main), "张三", true);
	}

	@Test
	public void unknownNumberToastsAndOwnNumberOpensOwnData() {
		Seed.user(s(), "13950050011", PW, "李医生", "1");
		MainActivity main = Harness.login("13950050011", PW);
		SearchFriendActivity search = search(main, "13950059999");
		Harness.until(() -> "未有该用户！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(take(UserInfoActivity.class));

		((EditText) search.findViewById(R.id.search_mobile)).setText("13950050011");
		search.findViewById(R.id.search_friend_mobile).performClick();
		OneselfDataActivity own = open(OneselfDataActivity.class);
		assertTrue(texts(own).contains("李医生"));

		// a trailing space passes the app's own-number check; the server's reply is titled 我的资料
		((EditText) search.findViewById(R.id.search_mobile)).setText("13950050011 ");
		search.findViewById(R.id.search_friend_mobile).performClick();
		DoctorInfoActivity mine = open(DoctorInfoActivity.class);
		assertEquals("我的资料", ((TextView) mine.findViewById(R.id.already_friends_title)).getText().toString());
		assertEquals(View.GONE, mine.findViewById(R.id.user_doctor_addfriendbtn).getVisibility());
	}

	@Test
	public void filterAddressBookByNameAndOpenProfile() {
		Seed.user(s(), "13950050021", PW, "周医生", "1");
		Seed.user(s(), "13950050022", PW, "赵六", "0");
		Seed.user(s(), "13950050023", PW, "钱七", "0");
		Seed.friends(s(), "13950050021", "13950050022");
		Seed.friends(s(), "13950050021", "13950050023");
		MainActivity main = Harness.login("13950050021", PW);
		AddressBookActivity ab = addressBook(main);
		book(ab, "钱七", true);
		((EditText) ab.findViewById(R.id.address_book_search)).setText("赵");
		String shown = book(ab, "钱七", false);
		assertTrue(shown.contains("赵六\n"));
		row(ab, "赵六").performClick();
		PersonalDataPatActivity profile = open(PersonalDataPatActivity.class);
		assertTrue(texts(profile).contains("赵六"));
		assertTrue(texts(profile).contains("13950050022"));
	}

	@Test
	public void addGroupMoveFriendIntoItAndDeleteIt() {
		Seed.user(s(), "13950050031", PW, "吴医生", "1");
		Seed.user(s(), "13950050032", PW, "孙八", "0");
		Seed.friends(s(), "13950050031", "13950050032");
		MainActivity main = Harness.login("13950050031", PW);
		AddressBookActivity ab = addressBook(main);
		book(ab, "孙八", true);

		// long press on a group: 分组管理
		AddOrDelActivity groups = groupManagement(ab);
		groups.findViewById(R.id.add_or_del_add).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(EditText.class, ask.getWindow().getDecorView())).setText("同事");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.until(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		// The group screen is finished and its result handed back so the address book reloads its
		// groups.
		groups.finish();
		back(ab, groups);
		book(ab, "同事", true);

		row(ab, "孙八").performClick();
		PersonalDataPatActivity profile = open(PersonalDataPatActivity.class);
		profile.findViewById(R.id.personal_data_patient_change_group).performClick();
		ChangeGroupActivity change = open(ChangeGroupActivity.class);
		Harness.until(() -> find(change.getWindow().getDecorView(), "同事") != null);
		row(change, "同事").performClick();
		confirmSweetAlert();
		Harness.until(() -> shadowOf(change).getResultCode() == Activity.RESULT_OK);
		assertEquals("移动成功！", ShadowToast.getTextOfLatestToast());
		change.finish();
		back(profile, change);
		profile.finish();
		back(ab, profile);
		// The new group header must show a count of 1 once the friend has moved into it.
		Harness.until(() -> book(ab, "孙八", true).contains("同事\n1\n"));

		groups = groupManagement(ab);
		// Each group row has its own delete control.
		row(groups, "同事").findViewById(R.id.add_or_del_item_del).performClick();
		confirmSweetAlert();
		Harness.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		groups.finish();
		back(ab, groups);
		Harness.until(() -> !book(ab, "孙八", true).contains("同事"));
	}

	static AddOrDelActivity groupManagement(AddressBookActivity ab) {
		// A long press on the default group opens a menu whose first item must be group
		// management.
		row(ab, "我的好友").performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分组管理", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		return open(AddOrDelActivity.class);
	}

	/**
	 * Same search as find(View, String) but by type, with the type first.
	 */
	static View find(Class<?> type, View root) {
		if (type.isInstance(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(type, ((ViewGroup) root).getChildAt(i));
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	@Test
	public void changeGroupKeepsPatientsOutOfDoctorsAndMovesIntoTheTappedRow() throws Exception {
		String doctor = Seed.user(s(), "13950050071", PW, "何医生", "1");
		Seed.user(s(), "13950050072", PW, "吕十", "0");
		Seed.friends(s(), "13950050071", "13950050072");
		// Twenty extra groups, from 组10 to 组29, make the list longer than the screen, so the last
		// rows only appear by scrolling.
		for (int i = 10; i < 30; i++) {
			Seed.call(s(), "13950050071", "addGroup", json("groupName", "组" + i));
		}
		AddressBookActivity ab = addressBook(Harness.login("13950050071", PW));
		book(ab, "吕十", true);
		row(ab, "吕十").performClick();
		PersonalDataPatActivity profile = open(PersonalDataPatActivity.class);
		profile.findViewById(R.id.personal_data_patient_change_group).performClick();
		ChangeGroupActivity change = open(ChangeGroupActivity.class);
		Harness.until(() -> find(change.getWindow().getDecorView(), "我的医生") != null);
		row(change, "我的医生").performClick();
		// A patient may not be moved into the doctors' group; the app refuses with a toast and no
		// confirmation.
		assertEquals("该用户不是医生，不能移动到我的医生分组！", ShadowToast.getTextOfLatestToast());

		// rows scrolled into view are recycled ones
		ListView list = change.findViewById(R.id.change_group_list);
		Harness.until(() -> {
			// Scrolls 100 px per poll until the last group's row is visible; the rows shown are
			// recycled views, so the click must reach the row now showing that text.
			list.scrollListBy(100);
			return find(list, "组29") != null;
		});
		row(list, "组29").performClick();
		assertTrue(Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确认吕十移动组29吗？"));

		// the patient ends the friendship first: the move fails and says so
		Seed.call(s(), "13950050072", "delUserFriendByUserId", json("friendId", doctor));
		confirmSweetAlert();
		Harness.until(() -> "移动失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(change).getResultCode());
	}

	@Test
	public void deleteFriendClosesProfileAndLeavesAddressBook() {
		Seed.user(s(), "13950050041", PW, "郑医生", "1");
		Seed.user(s(), "13950050042", PW, "冯九", "0");
		Seed.friends(s(), "13950050041", "13950050042");
		MainActivity main = Harness.login("13950050041", PW);
		AddressBookActivity ab = addressBook(main);
		book(ab, "冯九", true);
		row(ab, "冯九").performClick();
		PersonalDataPatActivity profile = open(PersonalDataPatActivity.class);
		profile.findViewById(R.id.personal_data_patient_delete_friend).performClick();
		confirmSweetAlert();
		Harness.until(profile::isFinishing);
		back(ab, profile);
		// The default group must show a count of 0 after the only friend is deleted.
		assertTrue(book(ab, "冯九", false).contains("我的好友\n0\n"));
	}

	@Test
	public void qrCardScansBackIntoSearchForOwnNumber() {
		Seed.user(s(), "13950050051", PW, "陈医生", "1");
		MainActivity main = Harness.login("13950050051", PW);
		me(main, R.id.my_qr);
		MaxCardActivity card = open(MaxCardActivity.class);
		// The card's bitmap is kept to feed to the scanner as if the camera had photographed it.
		Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.max_card_image)).getDrawable()).getBitmap();

		SearchFriendActivity search = search(main, null);
		// The camera permission is granted so the scan screen opens without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		search.findViewById(R.id.search_friend_sweep).performClick();
		SweepMainActivity sweep = open(SweepMainActivity.class);
		// The scan screen reads the image from the "data" extra of a camera result; decoding the
		// doctor's own code finishes it.
		shadowOf(sweep).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent().putExtra("data", code));
		assertTrue(sweep.isFinishing());
		back(search, sweep);
		// The decoded number fills the search field, and since it is the user's own number the
		// own-data screen opens.
		assertEquals("13950050051", ((EditText) search.findViewById(R.id.search_mobile)).getText().toString());
		open(OneselfDataActivity.class);
	}
}
