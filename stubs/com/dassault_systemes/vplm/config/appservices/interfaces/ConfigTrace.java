/*
 * Stand-in for the server's tracing: each call hands its line to the SLF4J logger named after the
 * channel ("ConfigCheckerTools", "AlwaysTraceOut"), which logback.xml prints.
 */
package com.dassault_systemes.vplm.config.appservices.interfaces;

import org.slf4j.LoggerFactory;

public final class ConfigTrace {

	private ConfigTrace() {
	}

	public static void TraceIn(String channel, String name) {
		LoggerFactory.getLogger(channel).info("IN  " + name);
	}

	public static void Trace(String channel, String message) {
		LoggerFactory.getLogger(channel).info(message);
	}

	public static void Trace(String channel, Throwable throwable) {
		LoggerFactory.getLogger(channel).error(String.valueOf(throwable), throwable);
	}

	public static void TraceOut(String channel) {
		LoggerFactory.getLogger(channel).info("OUT");
	}
}
