package com.garlalia.medical.patient;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code (tab indicators in the TabWidget, tab switching) in place of Robolectric's
 * stand-in, which keeps the tabs in a list and leaves the TabWidget empty; the patient app's case history tab
 * styles the TabWidget's children. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class MainScreenTabHost extends ShadowViewGroup {

	/** Its tab specs, likewise real. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
