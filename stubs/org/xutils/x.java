// Stand-in for the entry class of xUtils 3, which can't be had from a package registry: only view injection.
package org.xutils;

/**
 * Entry point: x.view().inject(activity).
 */
public final class x {

	private static final ViewInjector VIEW_INJECTOR = new ViewInjector();

	private x() {
	}

	public static ViewInjector view() {
		return VIEW_INJECTOR;
	}
}
