/*
 * Gates logcat output behind DEBUG_VERSION, tagging each message with the calling frame's file and
 * method, and times code spans with one shared nanosecond stamp that startTimer sets and
 * printRunTime reads and restarts.
 */
package com.evtator.utils;

import android.util.Log;

public class KimiDebug {

	public static boolean DEBUG_VERSION = false;
	public static boolean READ_FROM_FILE_IF_LIST_IS_NULL=false;
	public static boolean MERGE_LIST_TO_END=false;
	
	/**
	 * Start as DEBUG_VERSION does; the debug switch sets them with it.
	 */
	public static boolean ADD_TIME_STAMP = DEBUG_VERSION;
	public static boolean SHOW_ID_IN_TITLE = DEBUG_VERSION;
	public static final boolean RANDOM_MODE_ON=false;
	public static final boolean NEW_UDID=false;


	public static void Log(String p) {
		if(!DEBUG_VERSION)return;
		// Index 1 of a fresh stack trace is the method that called Log, so its file name becomes
		// the tag.
		StackTraceElement ste = new Exception().getStackTrace()[1];
		Log.i(ste.getFileName(), ste.getMethodName() + "::" + p);
	}
	public static void printEnterLog() {
		if(!DEBUG_VERSION)return;
		StackTraceElement ste = new Exception().getStackTrace()[1];
		// Index 2 is the caller's caller, reported as where the entry came from.
		StackTraceElement ste2 = new Exception().getStackTrace()[2];
		Log.i(ste.getFileName(),
				"enter [" + ste.getClassName()+"::" + ste.getMethodName() 
				+"] from [" +ste2.getClassName()+"::"+ ste2.getMethodName()+"]" );
	}
	static long time;

	public static void startTimer() {
		time = System.nanoTime();
	}

	public static void printRunTime(String tag) {
		if(!DEBUG_VERSION)return;
		long runtime = (System.nanoTime() - time);

		// Restarting the stamp here makes consecutive calls time back-to-back spans; for example,
		// 2,500,000 ns prints as 2.5 ms.
		time = System.nanoTime();

		Log(tag + ": cost " + (runtime * 1.0 / 1000000) + " ms");

	}
	
	public static void ERROR(String p) {
		if(!DEBUG_VERSION)return;
		StackTraceElement ste = new Exception().getStackTrace()[1];
		Log.e(ste.getFileName(), ste.getMethodName() + "::" + p);
	}

}
