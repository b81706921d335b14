/*
 * Checks how a reminder that a doctor books for tomorrow reaches the patient app: as a badge count
 * and text on the main screen, and as a row in the reminder list. book calls bespokeQueue on the
 * stub server as the doctor. The tests log the patient in after or before booking, to cover both
 * pushes while online and the catch-up at login. The second test also counts record entries on the
 * record tab's badge.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.MainActivity;
import com.google.gson.JsonObject;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Seed;

/** Patient B's side of a reminder doctor A books (the patient app); A's side runs through the backend. */
@RunWith(PatientAppRunner.class)
public class PatientReminderTest {

	@Test
	public void patientIsToldAndListsDoctorsReminder() throws Exception {
		Seed.user(Harness.server(), "15700093001", "pwA123", "王医生", "1");
		String idB = Seed.user(Harness.server(), "15700093002", "pwB123", "李患者", "0");
		Seed.friends(Harness.server(), "15700093001", "15700093002");
		MainActivity main = Harness.login("15700093002", "pwB123");
		// Computed with the same plusDays(1) that book uses, so the expected month and day match
		// the booked date.
		LocalDate day = LocalDate.now().plusDays(1);
		book("15700093001", idB, "复诊");
		TextView badge = main.findViewById(R.id.bespoke_queue_count);
		Harness.until(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.findViewById(R.id.index_yuyuetixing).performClick();
		ListView rows = Harness.next(main).findViewById(R.id.appointment_reminder);
		Harness.until(() -> rows.getAdapter().getCount() == 1);
		// The row is the zero-padded month and day, so month 5, day 7 gives 05月07日, followed by
		// the doctor's name and the note.
		assertEquals(String.format("%02d月%02d日\n王医生:\n复诊\n", day.getMonthValue(), day.getDayOfMonth()),
				Harness.texts(rows.getAdapter().getView(0, null, rows)));
	}

	/** Doctor (mobile) books a reminder for tomorrow with the note for the patient. */
	static void book(String doctor, String patientId, String note) throws Exception {
		JsonObject book = new JsonObject();
		book.addProperty("userId", patientId);
		// LocalDate.toString gives the ISO form yyyy-MM-dd, which is sent as effectDate.
		book.addProperty("effectDate", LocalDate.now().plusDays(1).toString());
		book.addProperty("note", note);
		Seed.call(Harness.server(), doctor, "bespokeQueue", book);
	}

	@Test
	public void eachPushCountsEveryReminderAndRecordStillOutstanding() throws Exception {
		Seed.user(Harness.server(), "15700093003", "pwA123", "王医生", "1");
		String idB = Seed.user(Harness.server(), "15700093004", "pwB123", "李患者", "0");
		Seed.friends(Harness.server(), "15700093003", "15700093004");
		// booked while B is logged out: B is told on logging in
		book("15700093003", idB, "空腹");
		MainActivity main = Harness.login("15700093004", "pwB123");
		TextView count = main.findViewById(R.id.bespoke_queue_count), text = main.findViewById(R.id.yuyuetixing_msg);
		// The booking made while the patient was logged out shows once login completes.
		Harness.until(() -> "1".equals(count.getText().toString()));
		assertTrue(text.getText().toString().endsWith("空腹"));

		// B lists it and goes back: two more count two, the newest one's text shown
		main.findViewById(R.id.index_yuyuetixing).performClick();
		Activity list = Harness.next(main);
		ListView rows = list.findViewById(R.id.appointment_reminder);
		Harness.until(() -> rows.getAdapter().getCount() == 1);
		// Listing counts as seeing the first reminder: there are three bookings in all, but after
		// the two new pushes the count is 2.
		list.finish();
		book("15700093003", idB, "复诊");
		book("15700093003", idB, "取报告");
		Harness.until(() -> text.getText().toString().endsWith("取报告"));
		assertEquals("2", count.getText().toString());

		// two record entries: the record badge counts both
		TextView records = (TextView) ReminderTest.field(main, "badge_tab_icon_2");
		// The record badge is a private field of main, read by reflection; two diagnoses filed by
		// the doctor must raise it to 2.
		for (String diagnosis : new String[] { "感冒", "发烧" }) {
			JsonObject course = new JsonObject();
			course.addProperty("userId", idB);
			course.addProperty("diagnosis", diagnosis);
			Seed.call(Harness.server(), "15700093003", "saveUserRecordsCourse", course);
		}
		Harness.until(() -> "2".equals(records.getText().toString()));
	}
}
