package com.evtator.utils;

import android.content.Context;

import java.io.IOException;

/**
 * Reads text files from the app's assets.
 */
public class ResourceLoader {

	private static ResourceLoader sLoader;

	private final Context mAppContext;

	private ResourceLoader(Context cxt) {
		mAppContext = cxt.getApplicationContext();
	}

	public static synchronized ResourceLoader getDefault(Context cxt) {
		if (sLoader == null) {
			sLoader = new ResourceLoader(cxt);
		}
		return sLoader;
	}

	/**
	 * The asset's text as UTF-8, or null when it is missing.
	 */
	public String readFile(String assetPath) {
		try {
			return Utils.getInputStreamAsString(mAppContext.getAssets().open(assetPath), "utf-8");
		} catch (IOException e) {
			KimiDebug.ERROR("can not read asset " + assetPath);
			return null;
		}
	}
}
