// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.internal.OpenFeintInternal;

public class OpenFeint {

	public static OpenFeintSettings settings = null;
	public static OpenFeintDelegate delegate = null;
	public static CurrentUser currentUser = null;
	/** Set by a test to simulate no network; login() then does nothing. */
	public static boolean networkConnected = true;
	/** null until userApprovedFeint() or userDeclinedFeint() is called. */
	public static Boolean userApproved = null;

	public static void initializeWithoutLoggingIn(Context ctx,
			OpenFeintSettings s, OpenFeintDelegate d) {
		OpenFeintInternal.context = ctx;
		settings = s;
		delegate = d;
	}

	public static void login() {
		if (!networkConnected)
			return;
		currentUser = new CurrentUser("player");
		if (delegate != null)
			delegate.userLoggedIn(currentUser);
	}

	public static void userApprovedFeint() {
		userApproved = Boolean.TRUE;
	}

	public static void userDeclinedFeint() {
		userApproved = Boolean.FALSE;
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public static boolean isNetworkConnected() {
		return networkConnected;
	}
}
