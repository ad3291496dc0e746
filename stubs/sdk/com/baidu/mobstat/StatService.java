/*
 * Stand-in for the Baidu stat SDK (not served by any registry). It sends nothing; it keeps the
 * events it is given ("id:label"), so a run can read them.
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatService {

	public static final List<String> events = new CopyOnWriteArrayList<String>();

	public static void setAppKey(String appKey) {
	}

	public static void setAppChannel(Context context, String channel, boolean withManifest) {
	}

	public static void setOn(Context context, int flags) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String id, String label) {
		events.add(id + ":" + label);
	}
}
