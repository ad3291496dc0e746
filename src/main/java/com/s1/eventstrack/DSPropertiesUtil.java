/*
 * Keeps one Properties set per process, loaded once from track.properties in a hidden folder on
 * external storage when the singleton is first built. setValue and getValue touch memory only.
 * Nothing reaches the file until save() writes the whole set back.
 */
package com.s1.eventstrack;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Mirrors DSTrackAPI's values in a properties file on external storage, so they outlive the app's
 * preferences.
 */
public class DSPropertiesUtil {

	private static DSPropertiesUtil instance;

	private final File mFile;
	private final Properties mProperties = new Properties();

	private DSPropertiesUtil() {
		mFile = new File(new File(Environment.getExternalStorageDirectory(), ".eventstrack"), "track.properties");
		// A missing file or a failed load leaves the set empty; the error is only printed.
		if (mFile.exists()) {
			try {
				FileInputStream in = new FileInputStream(mFile);
				try {
					mProperties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls still build a single instance.
	 */
	public static synchronized DSPropertiesUtil getInstance() {
		if (instance == null) {
			instance = new DSPropertiesUtil();
		}
		return instance;
	}

	public void setValue(String name, String value) {
		// Properties rejects a null name or value with a NullPointerException.
		mProperties.setProperty(name, value);
	}

	/**
	 * null when the name was never set.
	 */
	public String getValue(String name) {
		return mProperties.getProperty(name);
	}

	public void save() throws IOException {
		// The return of mkdirs is not checked, so a failure to create the folder surfaces as the
		// FileOutputStream exception.
		mFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(mFile);
		try {
			// store rewrites the file with every key, plus a timestamp comment line because no
			// comment is passed.
			mProperties.store(out, null);
		} finally {
			out.close();
		}
	}
}
