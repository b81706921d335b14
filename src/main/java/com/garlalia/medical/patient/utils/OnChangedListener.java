/*
 * Callback that receives the new boolean check state after a change.
 */
package com.garlalia.medical.patient.utils;

public interface OnChangedListener {
    public void OnChanged(boolean checkState);
}
