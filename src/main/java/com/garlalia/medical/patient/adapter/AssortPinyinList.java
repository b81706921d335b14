/*
 * Groups JSON members by the first letter of a name: getFirstLetter maps an ASCII letter to upper
 * case, a Chinese character to a letter through its two-byte GB2312 code, and anything else to
 * "#". HashList keeps keys in first-insertion order until sort reorders them, with the members of
 * each key held in a map, so every index lookup goes through keys.
 */
package com.garlalia.medical.patient.adapter;

import com.garlalia.medical.patient.utils.LanguageComparator_EN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 按姓名拼音首字母分组：A-Z 各成一组，其他（数字、生僻字等）归入 "#"。
 * The letter index (AssortView) finds a group through getHashList().indexOfKey(letter).
 */
public class AssortPinyinList {

	/** GB2312 一级汉字按拼音排列，每个首字母的起始编码（末项为结束）。 */
	private static final int[] GB_BOUNDS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
			0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
			0xD4D1, 0xD7FA };
	private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	private final HashList hashList = new HashList();

	public HashList getHashList() {
		return hashList;
	}

	/** 把成员放进其姓名首字母的组 */
	public void add(String name, JSONObject member) {
		hashList.add(getFirstLetter(name), member);
	}

	/** 组按字母排序 */
	public void sort() {
		// Only the order of keys changes; members inside each group keep their insertion order.
		Collections.sort(hashList.keys, new LanguageComparator_EN());
	}

	/** 姓名的首字母（大写），取不到时为 "#" */
	public static String getFirstLetter(String name) {
		if (name == null || name.trim().length() == 0) {
			return "#";
		}
		char c = name.trim().charAt(0);
		// ASCII is handled directly: "li" gives "L" and "3x" gives "#".
		if (c < 0x80) {
			return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
		}
		try {
			// A character with no GB2312 encoding, or one that does not encode to two bytes, falls
			// through to "#".
			byte[] b = String.valueOf(c).getBytes("GB2312");
			if (b.length == 2) {
				int code = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
				for (int i = 0; i < GB_LETTERS.length(); i++) {
					// Letter i owns the codes from GB_BOUNDS[i] up to but not including
					// GB_BOUNDS[i+1], so the table needs one more entry than GB_LETTERS has
					// letters; a code outside every range gives "#".
					if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1]) {
						return String.valueOf(GB_LETTERS.charAt(i));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "#";
	}

	/** 有序的组：组名（字母）到组内成员 */
	public static class HashList {
		private final List<String> keys = new ArrayList<String>();
		private final Map<String, List<JSONObject>> groups = new HashMap<String, List<JSONObject>>();

		public void add(String key, JSONObject value) {
			List<JSONObject> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<JSONObject>();
				groups.put(key, group);
				// A key enters keys only with its first member, so keys never holds a duplicate.
				keys.add(key);
			}
			group.add(value);
		}

		public int size() {
			return keys.size();
		}

		public String getKey(int index) {
			return keys.get(index);
		}

		public List<JSONObject> getValueListIndex(int index) {
			return groups.get(keys.get(index));
		}

		public JSONObject getValueIndex(int group, int child) {
			return getValueListIndex(group).get(child);
		}

		/** 组的位置，没有这个字母时为 -1 */
		public int indexOfKey(String key) {
			return keys.indexOf(key);
		}
	}
}
