/*
 * Fires a POST to the given action with an empty parameter map through NetAccess. It ignores any
 * success result and only prints the message when the call fails.
 */
package com.garlalia.medical.patient.bussiness;

import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;

import java.util.HashMap;
import java.util.Map;

public class BaseService {
	public static void emptyNetCall(String action){
		Map<String, String> param = new HashMap<String, String>();
		NetAccess.post(action,param, new NetAccess.NetCallBack<Map>() {
			@Override
			public void onSuccess(Map t) {
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println(msg);		
			}
			
		});		
	}

}
