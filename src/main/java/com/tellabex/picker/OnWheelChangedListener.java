/*
 * Callback told when a WheelView's value changes, with old and new values.
 */
package com.tellabex.picker;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
