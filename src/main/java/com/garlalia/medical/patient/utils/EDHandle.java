/*
 * Passes text through BackAES with the shared NetAccess.skey key and Base64.DEFAULT flags;
 * encryption first serializes the JSONObject with toString().
 */
package com.garlalia.medical.patient.utils;

import android.util.Base64;

import com.garlalia.medical.patient.net.NetAccess;

import org.json.JSONObject;

public class EDHandle {

	public static String encryption(JSONObject jos) throws Exception{

		return new String(BackAES.encrypt(jos.toString(), NetAccess.skey, Base64.DEFAULT));
	}

	public static String decrypt(String encrypted) throws Exception{
		return BackAES.decrypt(encrypted, NetAccess.skey, Base64.DEFAULT);
	}
	
}
