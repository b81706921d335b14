// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import static stubserver.Wire.id;
import static stubserver.Wire.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records: doctors' case files about patients (with visits), patients' own health records, doctor
 * details, and appointment reminders (bespoke).
 */
final class RecordActions {
	private RecordActions() {
	}

	static void register(StubServer s) {
		final Store st = s.store;
		final Hub hub = s.hub;
		Map<String, StubServer.Action> a = s.actions;

		// a doctor's files (doctorId) or a patient's files (userId), latest changed first; a doctor
		// has a file about each patient among the friends, made (empty) when first listed; a patient
		// listing their own has seen the record pushes
		a.put("findUserRecords", c -> {
			Store.Person me = c.me();
			String doctorId = id(c.p, "doctorId"), userId = id(c.p, "userId");
			if (doctorId.isEmpty() && userId.isEmpty()) {
				if (me.isDoctor()) {
					doctorId = me.userId;
				} else {
					userId = me.userId;
				}
			}
			if (doctorId.isEmpty() && userId.equals(me.userId)) {
				hub.seen(me.userId, "record");
			}
			Store.Person owner = st.user(doctorId.isEmpty() ? userId : doctorId);
			for (List<String> members : owner.groups.values()) {
				for (String f : members) {
					Store.Person other = st.users.get(f);
					if (other != null && other.isDoctor() != owner.isDoctor()) {
						file(st, owner.isDoctor() ? owner : other, owner.isDoctor() ? other : owner);
					}
				}
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (Store.Rec r : Wire.newestFirst(st.records)) {
				if (doctorId.isEmpty() ? r.userId.equals(userId) : r.doctorId.equals(doctorId)) {
					rows.add(row(st, r));
				}
			}
			return Wire.page(rows, c.p);
		});

		a.put("getUserRecordsById", c -> {
			Store.Person me = c.me();
			Store.Rec r = find(st, id(c.p, "recordsId"));
			if (!me.userId.equals(r.userId) && !me.userId.equals(r.doctorId)) {
				throw new Wire.Fail("没有权限查看该病历");
			}
			return Wire.page(Wire.newestFirst(r.courses), c.p);
		});

		StubServer.Action saveCourse = c -> {
			Store.Person me = c.me();
			if (!me.isDoctor()) {
				throw new Wire.Fail("只有医生可以创建病历");
			}
			String recordsId = id(c.p, "recordsId");
			Store.Rec r = recordsId.isEmpty() ? file(st, me, st.user(id(c.p, "userId"))) : find(st, recordsId);
			JsonObject course = Wire.of("courseId", st.newId(), "recordsId", r.recordsId, "courseType",
					str(c.p, "courseType"), "createDate", Wire.now(), "report", str(c.p, "report"), "diagnosis",
					str(c.p, "diagnosis"), "suggestion", str(c.p, "suggestion"));
			course.add("photo", Wire.strings(c.p.get("photo")));
			r.courses.add(course);
			st.records.remove(r);
			st.records.add(r);
			hub.push(r.userId, "record", Wire.of("recordsId", r.recordsId, "doctorId", me.userId, "doctorName",
					me.name(), "createDate", str(course, "createDate")));
			return Wire.of("recordsId", r.recordsId, "courseId", str(course, "courseId"));
		};
		a.put("saveUserRecordsCourse", saveCourse);
		// from a chat: adds to the doctor's file about that patient (made when there is none)
		a.put("saveTorecentRecordsCourse", saveCourse);

		// a health record is the caller's own, or (written by a doctor) a patient friend's
		a.put("saveUserHealthRecords", c -> {
			Store.Person me = c.me();
			Store.Person owner = id(c.p, "userId").isEmpty() ? me : st.user(id(c.p, "userId"));
			if (owner != me && !(me.isDoctor() && me.hasFriend(owner.userId))) {
				throw new Wire.Fail("没有权限添加该用户的健康档案");
			}
			JsonArray photo = Wire.strings(c.p.get("photo"));
			if (str(c.p, "content").isEmpty() && photo.size() == 0) {
				throw new Wire.Fail("内容不能为空");
			}
			JsonObject row = Wire.of("healthRecordsId", st.newId(), "userId", owner.userId, "createDate", Wire.now(),
					"content", str(c.p, "content"));
			row.add("photo", photo);
			st.healthRecords.add(row);
			return Wire.of("healthRecordsId", str(row, "healthRecordsId"));
		});

		// another user's records need the owner not to have withheld them from the caller
		a.put("findUserHealthRecords", c -> {
			Store.Person me = c.me();
			Store.Person owner = id(c.p, "userId").isEmpty() ? me : st.user(id(c.p, "userId"));
			if (owner != me && "0".equals(owner.access.get(me.userId))) {
				throw new Wire.Fail("没有权限查看该用户的健康档案");
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject row : Wire.newestFirst(st.healthRecords)) {
				if (str(row, "userId").equals(owner.userId)) {
					rows.add(row);
				}
			}
			return Wire.page(rows, c.p);
		});

		a.put("getDoctorInfoById", c -> {
			c.me();
			Store.Person d = st.user(id(c.p, "userId"));
			if (!d.isDoctor()) {
				throw new Wire.Fail("该用户不是医生");
			}
			JsonObject o = d.record(false);
			for (String k : Store.DOCTOR_INFO) {
				o.add(k, d.doctorInfo.get(k));
			}
			return o;
		});

		// a doctor books a reminder for a patient, who is told over general.ws ("bespoke")
		a.put("bespokeQueue", c -> {
			Store.Person me = c.me();
			if (!me.isDoctor()) {
				throw new Wire.Fail("只有医生可以创建预约提醒");
			}
			Store.Person patient = st.user(id(c.p, "userId"));
			String note = str(c.p, "note");
			LocalDate date;
			try {
				date = LocalDate.parse(str(c.p, "effectDate"));
			} catch (DateTimeParseException e) {
				throw new Wire.Fail("预约日期格式错误");
			}
			if (date.isBefore(LocalDate.now())) {
				throw new Wire.Fail("预约日期已过期");
			}
			if (note.isEmpty()) {
				throw new Wire.Fail("请填写提醒内容");
			}
			JsonObject row = Wire.of("bespokeId", st.newId(), "userId", patient.userId, "doctorId", me.userId,
					"effectDate", date.toString(), "note", note, "status", "1", "createDate", Wire.now());
			st.bespokes.add(row);
			String when = date.getMonthValue() + "月" + date.getDayOfMonth() + "日";
			hub.push(patient.userId, "bespoke", Wire.of("bespokeId", str(row, "bespokeId"), "content",
					me.name() + "医生提醒您：" + when + " " + note, "effectDate", date.toString(), "note", note,
					"doctorName", me.name()));
			return Wire.of("bespokeId", str(row, "bespokeId"));
		});

		// by doctorId or userId (and status); head is the other party's picture; soonest first; a
		// patient listing their own has seen the reminder pushes
		a.put("findBespokeQueue", c -> {
			Store.Person me = c.me();
			String doctorId = id(c.p, "doctorId"), userId = id(c.p, "userId"), status = str(c.p, "status");
			if (doctorId.isEmpty() && userId.isEmpty()) {
				userId = me.userId;
			}
			if (doctorId.isEmpty() && userId.equals(me.userId)) {
				hub.seen(me.userId, "bespoke");
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject b : st.bespokes) {
				boolean mine = doctorId.isEmpty() ? str(b, "userId").equals(userId) : str(b, "doctorId").equals(doctorId);
				if (mine && (status.isEmpty() || status.equals(str(b, "status")))) {
					Store.Person patient = st.users.get(str(b, "userId")), doctor = st.users.get(str(b, "doctorId"));
					rows.add(Wire.put(b.deepCopy(), "userName", patient.name(), "doctorName", doctor.name(), "head",
							doctorId.isEmpty() ? doctor.head() : patient.head()));
				}
			}
			rows.sort((x, y) -> str(x, "effectDate").compareTo(str(y, "effectDate")));
			JsonArray list = new JsonArray();
			rows.forEach(list::add);
			JsonObject body = new JsonObject();
			body.add("List", list);
			return body;
		});
	}

	private static Store.Rec find(Store st, String recordsId) throws Wire.Fail {
		for (Store.Rec r : st.records) {
			if (r.recordsId.equals(recordsId)) {
				return r;
			}
		}
		throw new Wire.Fail("病历不存在");
	}

	/** The doctor's file about the patient, made (and listed) when there is none yet. */
	private static Store.Rec file(Store st, Store.Person doctor, Store.Person patient) {
		for (Store.Rec x : st.records) {
			if (x.doctorId.equals(doctor.userId) && x.userId.equals(patient.userId)) {
				return x;
			}
		}
		Store.Rec r = new Store.Rec();
		r.recordsId = st.newId();
		r.userId = patient.userId;
		r.doctorId = doctor.userId;
		r.createDate = Wire.now();
		st.records.add(r);
		return r;
	}

	/** A findUserRecords row: the file with both parties' names, heads, and the patient's sex and age. */
	private static JsonObject row(Store st, Store.Rec r) {
		Store.Person patient = st.users.get(r.userId), doctor = st.users.get(r.doctorId);
		return Wire.of("recordsId", r.recordsId, "userId", r.userId, "doctorId", r.doctorId, "userName",
				patient.name(), "head", patient.head(), "doctorName", doctor.name(), "doctorHead", doctor.head(),
				"createDate", r.createDate, "sex", patient.info.get("sex"), "age", patient.age());
	}
}
