/*
 * Parses assets/plugin.xml with a pull parser and creates one PluginEntry for each plugin start
 * tag, in document order; other elements are skipped. Any exception turns the result into null, so
 * callers can tell a failed read (null) from a file with no plugins (an empty list).
 */
package com.evtator.plugin;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the plugin entries from assets/plugin.xml: one &lt;plugin label main disabled&gt; element
 * each.
 */
public class AssetsPluginProvider {

	private static final String TAG = "AssetsPluginProvider";
	private static final String FILE = "plugin.xml";

	private final Context mContext;

	public AssetsPluginProvider(Context cxt) {
		mContext = cxt;
	}

	/**
	 * Returns null when the file can't be read or parsed.
	 */
	public ArrayList<PluginEntry> providePlugins() {
		ArrayList<PluginEntry> entries = new ArrayList<PluginEntry>();
		InputStream is = null;
		try {
			is = mContext.getAssets().open(FILE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");
			// Starts from the current event, START_DOCUMENT, and advances with next() until
			// END_DOCUMENT, so plugin tags at any depth are collected.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
					PluginEntry entry = new PluginEntry();
					entry.label = parser.getAttributeValue(null, "label");
					entry.mainClass = parser.getAttributeValue(null, "main");
					// parseBoolean gives false for a missing attribute (null) and for any text
					// other than "true" in any case.
					entry.disabled = Boolean.parseBoolean(parser.getAttributeValue(null, "disabled"));
					entries.add(entry);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "can not read " + FILE + ": " + e.getMessage());
			// Entries parsed before the failure are dropped along with the list.
			entries = null;
		} finally {
			// Close errors are swallowed so they cannot replace the result that is already
			// decided.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return entries;
	}
}
