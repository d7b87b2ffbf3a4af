// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.api.ui;

public class Dashboard {

	public static boolean opened = false;

	public static void open() {
		opened = true;
	}
}
