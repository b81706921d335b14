package com.garlalia.medical.patient.bean;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * A health record (健康档案) of a user: a row of findUserHealthRecords.action, cached in
 * user_health_records. photo is kept as the text "[url1,url2]" (no spaces); the reply sends it as a
 * JSON array.
 */
@Table(name = "user_health_records")
public class UserHealthRecords {

	/** local key, assigned by the database */
	@Id
	@Column(column = "localId")
	private int localId;
	@Column(column = "userId")
	private String userId;
	@Column(column = "createDate")
	private String createDate;
	@Column(column = "content")
	private String content;
	@JsonAdapter(PhotoAdapter.class)
	@Column(column = "photo")
	private String photo;

	public UserHealthRecords() {
		super();
	}

	/** From a reply row as Gson gives it (values are Strings, Doubles or Lists). */
	public UserHealthRecords(Map row) {
		this.userId = text(row.get("userId"));
		this.createDate = text(row.get("createDate"));
		this.content = text(row.get("content"));
		this.photo = photoText(row.get("photo"));
	}

	static String text(Object o) {
		return o == null ? null : o.toString();
	}

	/** A list of urls becomes "[u1,u2]"; text is kept as it is. */
	static String photoText(Object o) {
		if (o instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object url : (Collection) o) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append(String.valueOf(url).trim());
			}
			return sb.append(']').toString();
		}
		return text(o);
	}

	/** Reads photo from either a JSON array of urls or a string. */
	static class PhotoAdapter extends TypeAdapter<String> {
		@Override
		public void write(JsonWriter out, String value) throws IOException {
			out.value(value);
		}

		@Override
		public String read(JsonReader in) throws IOException {
			JsonToken t = in.peek();
			if (t == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			if (t != JsonToken.BEGIN_ARRAY) {
				return in.nextString();
			}
			StringBuilder sb = new StringBuilder("[");
			in.beginArray();
			while (in.hasNext()) {
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append(in.nextString().trim());
			}
			in.endArray();
			return sb.append(']').toString();
		}
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getContent() {
		return content;
	}

	public String getPhoto() {
		return photo;
	}
}
