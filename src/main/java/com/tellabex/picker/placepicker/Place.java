package com.tellabex.picker.placepicker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provinces, their cities and the cities' areas, read once from place.json, which ships on the
 * class path beside this class: [{name, city: [{name, area: [..]}]}].
 */
public class Place {

	private static final String[] NONE = {};
	private static Place instance;

	private final Map<String, Map<String, String[]>> places = new LinkedHashMap<String, Map<String, String[]>>();

	private Place() throws Exception {
		InputStream in = Place.class.getResourceAsStream("place.json");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		JSONArray provinces = new JSONArray(out.toString("UTF-8"));
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			Map<String, String[]> cities = new LinkedHashMap<String, String[]>();
			JSONArray cityArray = p.getJSONArray("city");
			for (int j = 0; j < cityArray.length(); j++) {
				JSONObject c = cityArray.getJSONObject(j);
				JSONArray areaArray = c.getJSONArray("area");
				String[] areas = new String[areaArray.length()];
				for (int k = 0; k < areas.length; k++) {
					areas[k] = areaArray.getString(k);
				}
				cities.put(c.getString("name"), areas);
			}
			places.put(p.getString("name"), cities);
		}
	}

	public static synchronized Place loadPlace() {
		if (instance == null) {
			try {
				instance = new Place();
			} catch (Exception e) {
				throw new IllegalStateException("place.json could not be read", e);
			}
		}
		return instance;
	}

	public String[] getProvince() {
		return places.keySet().toArray(NONE);
	}

	/** Cities of the province; empty for an unknown or null province. */
	public String[] getCity(String province) {
		Map<String, String[]> cities = places.get(province);
		return cities == null ? NONE : cities.keySet().toArray(NONE);
	}

	/** Areas of the city in the province; empty when either is unknown or null. */
	public String[] getArea(String province, String city) {
		Map<String, String[]> cities = places.get(province);
		String[] areas = cities == null ? null : cities.get(city);
		return areas == null ? NONE : areas;
	}
}
