package com.garlalia.medical.patient.net;

/**
 * The reply envelope: returnCode "0000" means success, and body is handed on as it came
 * (a Map, a List or a String).
 */
public class NetRetResult {
	private String returnCode;
	private String returnMsg;
	private Object body;

	public String getReturnCode() {
		return returnCode;
	}

	public String getReturnMsg() {
		return returnMsg;
	}

	public Object getBody() {
		return body;
	}
}
