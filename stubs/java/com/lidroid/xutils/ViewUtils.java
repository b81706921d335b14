// Stand-in for xUtils' ViewUtils: fills @ViewInject fields of an activity by findViewById.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

	public static void inject(Activity activity) {
		// Walks the activity's own classes; framework classes carry no @ViewInject fields.
		for (Class<?> c = activity.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null) {
					continue;
				}
				View v = activity.findViewById(vi.value());
				if (v == null) {
					continue;
				}
				try {
					f.setAccessible(true);
					f.set(activity, v);
				} catch (Exception e) {
					throw new RuntimeException("@ViewInject " + c.getSimpleName() + "." + f.getName(), e);
				}
			}
		}
	}
}
