// Stand-in for the view injector of xUtils 3, which can't be had from a package registry.
package org.xutils;

import android.app.Activity;
import android.view.View;

import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

/**
 * Fills each field annotated with @ViewInject(id), in the activity's class and its own
 * superclasses (up to the framework's classes), with activity.findViewById(id). A missing view
 * or a view of another type leaves the field as it was.
 */
public final class ViewInjector {

	public void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = activity.findViewById(inject.value());
				if (view == null || !field.getType().isInstance(view)) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
