/*
 * Describes one plugin by label and fully qualified class name. createPlugin instantiates that
 * class by reflection through its public no-argument constructor. It logs and returns null on any
 * failure, including a class that is not a Plugin.
 */
package com.evtator.plugin;

import android.util.Log;

import java.lang.reflect.Constructor;

public class PluginEntry {

	private static final String TAG = "PluginEntry";
	public String mainClass;
	public String label;
	public boolean disabled;

	public Plugin createPlugin() {
		Plugin p = null;
		try {
			Class<?> clazz = Class.forName(mainClass);
			Constructor<?> cx = clazz.getConstructor();
			cx.setAccessible(true);
			p = (Plugin) cx.newInstance();
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "class [" + mainClass + "] not found");
		} catch (Exception e) {
			Log.e(TAG, "could not init plugin entry[" + label + "]");
			Log.e(TAG, "error in constructor: " + e.getMessage());
		}
		if (p == null)
			Log.e(TAG, "plugin [" + label + "] can not be inited, see error log above");
		return p;
	}

	public String toString() {
		return "[" + label + "=" + mainClass + "]";
	}

}
