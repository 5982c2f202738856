/*
 * Stand-in for the server's switch of a session to its user agent: the session runs as
 * "User Agent" until close() gives it back its previous user.
 */
package com.dassault_systemes.vplm.config.util;

import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

public class ConfigContextUtil implements AutoCloseable {

	private final Context context;
	private final String previousUser;

	private ConfigContextUtil(Context context) {
		this.context = context;
		this.previousUser = context.getUser();
	}

	public static ConfigContextUtil switchToUserAgent(Context context, String traceChannel) {
		ConfigContextUtil switched = new ConfigContextUtil(context);
		context.setUser("User Agent");
		ConfigTrace.Trace(traceChannel, "Running as User Agent instead of " + switched.previousUser);
		return switched;
	}

	@Override
	public void close() {
		context.setUser(previousUser);
	}
}
