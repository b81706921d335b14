// Stand-in backend for the app (stubs/server): a replacement written from what the app sends and reads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's wire format and small JSON helpers. Text is sealed with AES/CBC/PKCS5Padding; the key's
 * UTF-8 bytes, cut or zero-padded to 16, are also the IV; the cipher text travels as Base64.
 */
final class Wire {
	/** Keys the app sets before a session exists (NetAccess, Login, Register, FindPassword, ServerLayer). */
	static final List<String> PRE_LOGIN_KEYS = Arrays.asList("PLACEHOLDER_KEY_", "SECRET_KEY_PLACEHOLDER",
			"YOUR_SKEY_16CHAR", "YOUR_SKEY", "YOUR_SKEY_HERE");
	static final int PAGE_SIZE = 10;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

	/** A refused request: its message goes back as returnMsg. */
	static final class Fail extends Exception {
		Fail(String msg) {
			super(msg);
		}
	}

	private Wire() {
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return c;
	}

	static String encrypt(String text, String key) {
		try {
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sealed);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The JSON object sealed in base64 with key, or null when the key does not open it. */
	static JsonObject open(String base64, String key) {
		try {
			// a '+' turned into a space by URL decoding is put back; line breaks are skipped
			byte[] sealed = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
			String plain = new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(sealed), StandardCharsets.UTF_8);
			JsonElement e = JsonParser.parseString(plain);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** A trimmed text value, "" when absent. */
	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return (e.isJsonPrimitive() ? e.getAsString() : e.toString()).trim();
	}

	/** An id value, without the ".0" tail a Gson double leaves. */
	static String id(JsonObject o, String key) {
		String s = str(o, key);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	/** A JSON object given either as an object or as its text; null otherwise. */
	static JsonObject obj(JsonElement e) {
		if (e != null && e.isJsonObject()) {
			return e.getAsJsonObject().deepCopy();
		}
		if (e != null && e.isJsonPrimitive() && e.getAsString().trim().startsWith("{")) {
			try {
				return JsonParser.parseString(e.getAsString()).getAsJsonObject();
			} catch (RuntimeException ex) {
				return null;
			}
		}
		return null;
	}

	/** A list of texts given as a JSON array, as the text of one, or as "a,b". */
	static JsonArray strings(JsonElement e) {
		JsonArray out = new JsonArray();
		if (e == null || e.isJsonNull()) {
			return out;
		}
		if (e.isJsonPrimitive()) {
			String s = e.getAsString().trim();
			if (s.startsWith("[")) {
				try {
					return strings(JsonParser.parseString(s));
				} catch (RuntimeException ex) {
					s = s.substring(1, s.endsWith("]") ? s.length() - 1 : s.length());
				}
			}
			for (String part : s.split(",")) {
				if (!part.trim().isEmpty()) {
					out.add(part.trim());
				}
			}
			return out;
		}
		if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				if (x.isJsonPrimitive() && !x.getAsString().trim().isEmpty()) {
					out.add(x.getAsString().trim());
				}
			}
		}
		return out;
	}

	/** Adds text properties given as name, value, name, value... */
	static JsonObject put(JsonObject o, String... nameValue) {
		for (int i = 0; i + 1 < nameValue.length; i += 2) {
			o.addProperty(nameValue[i], nameValue[i + 1] == null ? "" : nameValue[i + 1]);
		}
		return o;
	}

	static JsonObject of(String... nameValue) {
		return put(new JsonObject(), nameValue);
	}

	/**
	 * One page of rows (ten to a page) with List, pageNo, pageCount and nextPageNo, the numbers as
	 * strings. nextPageNo stays at pageCount on the last page.
	 */
	static JsonObject page(List<JsonObject> rows, JsonObject p) {
		int pageNo = 1;
		try {
			pageNo = Math.max(1, (int) Double.parseDouble(str(p, "pageNo")));
		} catch (NumberFormatException e) {
			// page 1
		}
		int pageCount = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		JsonArray list = new JsonArray();
		for (int i = (pageNo - 1) * PAGE_SIZE; i < rows.size() && i < pageNo * PAGE_SIZE; i++) {
			list.add(rows.get(i));
		}
		JsonObject o = of("pageNo", String.valueOf(pageNo), "pageCount", String.valueOf(pageCount),
				"nextPageNo", String.valueOf(Math.min(pageNo + 1, pageCount)));
		o.add("List", list);
		return o;
	}

	static <T> List<T> newestFirst(List<T> rows) {
		List<T> out = new ArrayList<T>(rows);
		java.util.Collections.reverse(out);
		return out;
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static String random(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
		}
		return sb.toString();
	}

	static String digits(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}
}
