/*
 * Holds a single public mutable flag, AdressBookNeedRefresh, that starts out true.
 */
package com.garlalia.medical.patient.bean;

public class GlobalStatus {
	public boolean AdressBookNeedRefresh = true;
}
