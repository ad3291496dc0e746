/*
 * Holds the debug switch that requests read and the base URL that relative paths are prefixed
 * with.
 */
package com.evtator.lib.request;

public class RequestConfiguration {
	static boolean DEBUG_VERSION = false;

	public static final String FEED_URL = "http://api.reader.example/";

	public static void initConfiguration(boolean isDebug) {
		DEBUG_VERSION = isDebug;
	}

}
