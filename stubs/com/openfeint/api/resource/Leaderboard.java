// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.api.resource;

public class Leaderboard {

	public final String id;

	public Leaderboard(String id) {
		this.id = id;
	}
}
