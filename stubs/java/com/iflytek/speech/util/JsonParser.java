// Stand-in for iFlytek's demo result parser: joins the words of a recognition result JSON.
package com.iflytek.speech.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

	/** Takes {"ws":[{"cw":[{"w":"..."}, ...]}, ...]} and returns the first candidate word of each slot, joined. */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				if (items.length() > 0) {
					ret.append(items.getJSONObject(0).optString("w"));
				}
			}
		} catch (Exception e) {
			// a malformed result gives the words read so far
		}
		return ret.toString();
	}
}
