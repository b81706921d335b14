/*
 * Tests the doctor app's reminder booking end to end. A doctor and a patient are seeded as
 * friends, the doctor logs in and opens the calendar from the chat with the patient. The tests
 * then pick a day by tapping it or by speech words, and confirm the booking. Results are checked
 * three ways: through the chat's returned result, through the backend's queue and chat store read
 * as the patient, and through the doctor's reminder list. The last tests swap the parser's clock
 * so that date words resolve against a fixed day.
 */
package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.activity.AppointmentReminderActivity;
import com.garlalia.medical.patient.activity.CalendarActivity;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.utils.AnnotationParser;
import com.garlalia.medical.patient.utils.Hint;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellabex.calendar.KCalendar;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Seed;

/** Doctor A books reminders for patient B from their chat (the doctor app); B's side runs through the backend. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	/**
	 * Static, so it keeps counting across test instances and each setup seeds new mobile numbers
	 * that earlier seeds have not used.
	 */
	static int n;
	String a, b, idA, idB;
	MainActivity main;
	ChatMainActivity chat;

	/** Doctor A and patient B, friends; A logged in, in the chat with B, opens the calendar. */
	CalendarActivity calendar() {
		// JUnit makes a new instance per test, so seeding and login run once per test; a second
		// call in the same test reuses the chat and only reopens the calendar.
		if (chat == null) {
			n++;
			a = "1570009" + (1000 + n);
			b = "1570009" + (2000 + n);
			idA = Seed.user(Harness.server(), a, "pwA123", "王医生", "1");
			idB = Seed.user(Harness.server(), b, "pwB123", "李患者", "0");
			Seed.friends(Harness.server(), a, b);
			main = Harness.login(a, "pwA123");
			Harness.until(() -> new UserFriendDao(main).getUserFriendById(idB) != null);
			chat = Harness.launch(ChatMainActivity.class, new Intent(main, ChatMainActivity.class).putExtra("id", idB));
		}
		chat.findViewById(R.id.chat_main_remind).performClick();
		return (CalendarActivity) Harness.next(chat);
	}

	static KCalendar month(CalendarActivity cal) {
		return cal.findViewById(com.tellabex.R.id.popupwindow_calendar);
	}

	/** The cell of the day on the month page shown (Sunday first, from the week of the 1st). */
	static View cell(CalendarActivity cal, LocalDate day) {
		// Offset of the day in a Sunday-first grid: getValue() % 7 turns Sunday (7) into 0. If the
		// 1st is a Wednesday (3), day 10 gives i = 3 + 9 = 12: row 1 + 12/7 = 2, column 12 % 7 =
		// 5, a Friday. The added 1 skips the calendar's first child.
		int i = day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
		return ((ViewGroup) month(cal).getChildAt(1 + i / 7)).getChildAt(i % 7);
	}

	/** Pages the calendar with its arrows to the day's month and taps the day. */
	static void tap(CalendarActivity cal, LocalDate day) {
		// Counts months as year*12 + month so that order works across years: 2025-12 is 24312 and
		// 2026-01 is 24313.
		int want = day.getYear() * 12 + day.getMonthValue();
		// Each arrow click moves the shown month one step toward the target, so the loop ends once
		// the counts match.
		while (month(cal).getCalendarYear() * 12 + month(cal).getCalendarMonth() != want) {
			cal.findViewById(month(cal).getCalendarYear() * 12 + month(cal).getCalendarMonth() < want
					? com.tellabex.R.id.popupwindow_calendar_next_month : com.tellabex.R.id.popupwindow_calendar_last_month)
					.performClick();
		}
		cell(cal, day).performClick();
	}

	/** Says the words into the speech dialog (the stand-in takes them typed). */
	static void say(CalendarActivity cal, String words) {
		cal.findViewById(R.id.tip_btn).performClick();
		// The speech dialog is the most recently shown one, and its input and OK button are found
		// by tag.
		View speech = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) speech.findViewWithTag("speech_input")).setText(words);
		speech.findViewWithTag("speech_ok").performClick();
	}

	/** Confirms the open confirmation, waits for the booking and hands the result to the chat; returns it. */
	String confirm(CalendarActivity cal) {
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.tellabex_sweet_confirm).performClick();
		// Waits until the booking finishes the calendar, because its result is only final then.
		Harness.until(cal::isFinishing);
		ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		// Robolectric does not hand a finished activity's result back by itself, so the chat's
		// pending request is replayed with the calendar's code and intent to run the chat's result
		// handling.
		shadowOf(chat).receiveResult(started.intent, shadowOf(cal).getResultCode(), shadowOf(cal).getResultIntent());
		return shadowOf(cal).getResultIntent().getStringExtra("DateContent");
	}

	/** B's reminders as the backend lists them: "effectDate note" each. */
	List<String> bookedForB() throws Exception {
		JsonObject q = new JsonObject();
		q.addProperty("userId", idB);
		q.addProperty("status", "1");
		List<String> rows = new ArrayList<String>();
		// Runs as the patient in a session of its own. The patient is never logged in to the app
		// under test, so the doctor's session is left alone.
		for (JsonElement r : Seed.call(Harness.server(), b, "findBespokeQueue", q).getAsJsonObject().getAsJsonArray("List")) {
			rows.add(r.getAsJsonObject().get("effectDate").getAsString() + " " + r.getAsJsonObject().get("note").getAsString());
		}
		return rows;
	}

	/** The chat texts the backend holds for the account, as its side receives them. */
	static List<String> chatsFor(String userId) throws Exception {
		List<String> texts = new ArrayList<String>();
		// Reads private fields by reflection (server store, its chats list, each message's to and
		// content) and keeps the txt of messages addressed to userId.
		for (Object m : (List<?>) field(field(Harness.server(), "store"), "chats")) {
			if (userId.equals(field(m, "to"))) {
				texts.add(((JsonObject) field(m, "content")).get("txt").getAsString());
			}
		}
		return texts;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static String md(LocalDate day) {
		// Two-digit month and day, e.g. 2025-03-05 gives "03月05日".
		return day.format(DateTimeFormatter.ofPattern("MM月dd日"));
	}

	@Test
	public void doctorBooksDayAfterTodayPatientGetsTextBothListIt() throws Exception {
		CalendarActivity cal = calendar();
		// Two days ahead is always after today. It may fall in the next month, which tap pages to.
		LocalDate day = LocalDate.now().plusDays(2);
		tap(cal, day);
		((EditText) cal.findViewById(R.id.tip_edit)).setText("空腹复诊");
		cal.findViewById(R.id.calendar_addbtn).performClick();
		// The returned result joins the ISO date and the note with no separator, while the backend
		// row below puts a space between them.
		assertEquals(day + "空腹复诊", confirm(cal));
		String text = "您好！" + md(day) + "别忘了：空腹复诊";
		// The wait predicate cannot throw checked exceptions, so any failure from the reflective
		// read is rethrown as an AssertionError.
		Harness.until(() -> {
			try {
				return chatsFor(idB).contains(text);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(List.of(day + " 空腹复诊"), bookedForB());

		main.findViewById(R.id.index_yuyuetixing).performClick();
		AppointmentReminderActivity list = (AppointmentReminderActivity) Harness.next(main);
		ListView rows = list.findViewById(R.id.appointment_reminder);
		Harness.until(() -> rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(md(day) + "\n李患者:\n空腹复诊\n", Harness.texts(row));
	}

	@Test
	public void todayOrEarlierDayIsRefusedAndBooksNothing() throws Exception {
		CalendarActivity cal = calendar();
		((EditText) cal.findViewById(R.id.tip_edit)).setText("复诊");
		// Yesterday may lie in the previous month, so tap pages back. Each refused day must leave
		// its cell without a background mark.
		for (LocalDate day : new LocalDate[] { LocalDate.now(), LocalDate.now().minusDays(1) }) {
			tap(cal, day);
			assertEquals("您选择的是：" + day + "已过期，请重新选择！", ShadowToast.getTextOfLatestToast());
			assertNull(cell(cal, day).getBackground());
		}
		// The note is already filled in, so the dialog title can only come from the missing date.
		cal.findViewById(R.id.calendar_addbtn).performClick();
		assertEquals("请选择具体日期", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tellabex_sweet_title)).getText().toString());
		assertFalse(cal.isFinishing());
		assertTrue(bookedForB().isEmpty());
	}

	@Test
	public void spokenDaysJumpTheCalendarAndBookTheNote() throws Exception {
		LocalDate inThree = LocalDate.now().plusDays(3);
		// next() is strictly after today, so on a Friday this is seven days ahead.
		LocalDate friday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY));
		CalendarActivity cal = calendar();
		say(cal, "三天后复诊");
		assertEquals(inThree.getYear() + "年" + inThree.getMonthValue() + "月",
				((TextView) cal.findViewById(com.tellabex.R.id.popupwindow_calendar_month)).getText().toString());
		assertNotNull(cell(cal, inThree).getBackground());
		assertEquals(inThree + "复诊", confirm(cal));

		cal = calendar();
		say(cal, "周五复诊");
		assertNotNull(cell(cal, friday).getBackground());
		assertEquals(friday + "复诊", confirm(cal));
		List<String> booked = bookedForB();
		// The backend's order is not part of the contract, so both lists are sorted before
		// comparing.
		booked.sort(null);
		List<String> want = new ArrayList<String>(List.of(inThree + " 复诊", friday + " 复诊"));
		want.sort(null);
		assertEquals(want, booked);
	}

	/** The parser's clock stopped on Wednesday 2025-03-12, so its rules can be checked on any day. */
	@Implements(AnnotationParser.class)
	public static class Wednesday {
		@Implementation
		protected static Calendar getNow() {
			// Calendar months are 0-based, hence the MARCH constant rather than 3.
			return at(2025, Calendar.MARCH, 12);
		}
	}

	/** Half past nine on that day, the parser's stopped clock. */
	static Calendar at(int year, int month, int day) {
		Calendar now = Calendar.getInstance();
		// clear() zeroes every field first, so seconds and milliseconds do not carry over from the
		// real clock.
		now.clear();
		now.set(year, month, day, 9, 30);
		return now;
	}

	/** "date|note" as the parser reads the words. */
	static String parse(String words) {
		Hint hint = AnnotationParser.parse(words);
		// %tF prints yyyy-MM-dd, and a null time leaves the date part empty, giving "|note".
		return (hint.getTime() == null ? "" : String.format("%tF", hint.getTime())) + "|" + hint.getContent();
	}

	@Test
	@Config(shadows = Wednesday.class)
	public void parserTakesWeekdaysAndYearsFromToday() {
		// From Wednesday 12 March: Friday is 14, Monday is 17, two weeks is 12 + 14 = 26, next
		// year keeps the month and day, and an explicit year or day of this month is taken as
		// given.
		assertEquals("2025-03-14|复诊", parse("周五复诊"));
		assertEquals("2025-03-17|复诊", parse("星期一复诊"));
		assertEquals("2025-03-26|复诊", parse("两周后复诊"));
		assertEquals("2026-03-05|复诊", parse("2026年3月5号复诊"));
		assertEquals("2026-03-12|复诊，空腹12小时", parse("明年复诊，空腹12小时"));
		assertEquals("2025-03-20|复诊", parse("这个月20号复诊"));
		// Words with no date give no time, and the note comes back prefixed with FAIL:.
		assertEquals("|FAIL:按时吃药", parse("按时吃药"));
	}

	/** The parser's clock stopped on 2025-01-31, a day that February lacks. */
	@Implements(AnnotationParser.class)
	public static class LastOfJanuary {
		@Implementation
		protected static Calendar getNow() {
			return at(2025, Calendar.JANUARY, 31);
		}
	}

	@Test
	@Config(shadows = LastOfJanuary.class)
	public void aDayInAShorterMonthIsThatDay() {
		// From 31 January, a named February day is kept as given, while the next-month case is
		// clamped to 28 February because February has no 31st.
		assertEquals("2025-02-15|复诊", parse("二月十五号复诊"));
		assertEquals("2026-02-15|复诊", parse("明年二月十五号复诊"));
		assertEquals("2025-02-28|复诊", parse("下个月复诊"));
	}
}
