/*
 * Callback contract for filtering a list from a float, an int and text.
 */
package com.tellabex.listviewfilter;

public interface IIndexBarFilter {
	void filterList(float rEvent, int emitter, String content);
}
