// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.api.resource;

public class CurrentUser {

	public final String name;

	public CurrentUser(String name) {
		this.name = name;
	}
}
