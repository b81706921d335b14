/*
 * Callback that receives an int identifying a view after a change.
 */
package com.garlalia.medical.patient.utils;

public interface OnViewChangeListener {
	void OnViewChange(int view);
}
