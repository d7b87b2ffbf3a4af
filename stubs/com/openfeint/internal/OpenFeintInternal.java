// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.internal;

import android.content.Context;

public class OpenFeintInternal {

	/** The Context given to OpenFeint.initializeWithoutLoggingIn. */
	public static Context context = null;

	/** The app's string resource, or null before the service is initialised. */
	public static String getRString(int resId) {
		if (context == null)
			return null;
		return context.getString(resId);
	}
}
