/*
 * Data source for a wheel: item count, item text by index, maximum length.
 */
package com.tellabex.picker;

public interface WheelAdapter {
    public abstract int getItemsCount();
    public abstract String getItem(int index);
    public abstract int getMaximumLength();
}
