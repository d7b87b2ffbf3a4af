// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.internal.request;

public abstract class DownloadRequest {

	/** Last failure message reported to any request (null if none). */
	public static String lastFailure = null;

	protected abstract void onSuccess(byte[] data);

	protected void onFailure(String exceptionMessage) {
		lastFailure = exceptionMessage;
	}
}
