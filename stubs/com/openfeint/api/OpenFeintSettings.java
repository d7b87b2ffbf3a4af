// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.api;

public class OpenFeintSettings {

	public final String name;
	public final String key;
	public final String secret;
	public final String id;

	public OpenFeintSettings(String name, String key, String secret, String id) {
		this.name = name;
		this.key = key;
		this.secret = secret;
		this.id = id;
	}
}
