package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;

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
		String idA = Seed.user(Harness.server(), "15700093001", "pwA123", "王医生", "1");
		String idB = Seed.user(Harness.server(), "15700093002", "pwB123", "李患者", "0");
		Seed.friends(Harness.server(), "15700093001", "15700093002");
		MainActivity main = Harness.login("15700093002", "pwB123");
		LocalDate day = LocalDate.now().plusDays(1);
		JsonObject book = new JsonObject();
		book.addProperty("userId", idB);
		book.addProperty("doctorId", idA);
		book.addProperty("effectDate", day.toString());
		book.addProperty("note", "复诊");
		Seed.call(Harness.server(), "15700093001", "bespokeQueue", book);
		TextView badge = main.findViewById(R.id.bespoke_queue_count);
		Harness.until(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		main.findViewById(R.id.index_yuyuetixing).performClick();
		ListView rows = Harness.next(main).findViewById(R.id.appointment_reminder);
		Harness.until(() -> rows.getAdapter().getCount() == 1);
		assertEquals(String.format("%02d月%02d日\n王医生:\n复诊\n", day.getMonthValue(), day.getDayOfMonth()),
				Harness.texts(rows.getAdapter().getView(0, null, rows)));
	}
}
