/*
 * Checks that friend requests from doctors reach the logged-in patient over the push socket, raise
 * the new-friend count, and can be accepted or ignored from the request list. answer opens one
 * request, clicks a reply button, waits for its toast and returns to the list through
 * FriendsTest.back. The test then checks the list's status texts, the patient's address book and
 * each doctor's friends on the server.
 */
package com.garlalia.medical.patient;

import static com.garlalia.medical.patient.FriendsTest.PW;
import static com.garlalia.medical.patient.FriendsTest.json;
import static com.garlalia.medical.patient.FriendsTest.open;
import static com.garlalia.medical.patient.FriendsTest.row;
import static com.garlalia.medical.patient.FriendsTest.s;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.NewFriendActivity;
import com.garlalia.medical.patient.activity.NewFriendAgreedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;

/** Patient B answers friend requests that reach the patient app over its push socket. */
@RunWith(PatientAppRunner.class)
public class PatientFriendsTest {

	/** Opens the request from name, answers it with the button and returns to the list. */
	static void answer(NewFriendActivity list, String name, int button, String toast) {
		row(list, name).performClick();
		NewFriendAgreedActivity agreed = open(NewFriendAgreedActivity.class);
		agreed.findViewById(button).performClick();
		Harness.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// The reply screen is finished by hand and handed back, so the list can show the updated
		// status.
		agreed.finish();
		FriendsTest.back(list, agreed);
	}

	@Test
	public void requestsArriveOverPushAndAreAcceptedOrIgnored() throws Exception {
		Seed.user(s(), "13950050061", PW, "王医生", "1");
		Seed.user(s(), "13950050063", PW, "刘医生", "1");
		String b = Seed.user(s(), "13950050062", PW, "张三", "0");
		MainActivity main = Harness.login("13950050062", PW);
		// Both doctors send their requests after the patient has logged in, so the requests have
		// to arrive by push.
		Seed.call(s(), "13950050061", "addFriendByFriendId", json("friendId", b, "groupName", "我的好友", "note", "我是王医生请加我。", "permission", "0"));
		Seed.call(s(), "13950050063", "addFriendByFriendId", json("friendId", b, "groupName", "我的好友", "note", "我是刘医生", "permission", "0"));
		TextView count = main.findViewById(R.id.new_friend_count);
		Harness.until(() -> count.getText().toString().equals("2"));

		main.findViewById(R.id.index_xindepengyou).performClick();
		NewFriendActivity list = open(NewFriendActivity.class);
		assertTrue(FriendsTest.texts(list).contains("王医生\n我是王医生请加我。\n"));
		// One request is ignored and the other accepted. Only the accepted doctor appears in the
		// address book, and only that doctor has the patient among its friends on the server.
		answer(list, "刘医生", R.id.add_friendap_no, "已忽略");
		answer(list, "王医生", R.id.add_friendap_yes, "添加成功！");
		Harness.until(() -> FriendsTest.texts(list).contains("王医生\n我是王医生请加我。\n已添加\n"));
		assertTrue(FriendsTest.texts(list).contains("刘医生\n我是刘医生\n已忽略\n"));

		String book = FriendsTest.book(FriendsTest.addressBook(main), "王医生", true);
		assertFalse(book.contains("刘医生"));
		assertTrue(Seed.call(s(), "13950050061", "getAllUserFriend", json()).getAsString().contains(b));
		assertFalse(Seed.call(s(), "13950050063", "getAllUserFriend", json()).getAsString().contains(b));
	}
}
