// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.List;

public class Achievement {

	/** Ids unlocked so far, in order, each once. */
	public static final List<String> unlockedIds = new ArrayList<String>();

	public final String id;

	public static abstract class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public abstract void onFailure(String exceptionMessage);
	}

	public Achievement(String id) {
		this.id = id;
	}

	public void unlock(UnlockCB cb) {
		boolean newUnlock = !unlockedIds.contains(id);
		if (newUnlock)
			unlockedIds.add(id);
		if (cb != null)
			cb.onSuccess(newUnlock);
	}
}
