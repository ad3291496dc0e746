/*
 * Process-wide registry that loads plugin entries once from AssetsPluginProvider, keys them by
 * label and builds a fresh Plugin for a label on request. getDefault creates the single instance
 * from the application context. loadAllPlugins must run before findPlugin can find anything.
 */
package com.evtator.plugin;

import android.content.Context;
import android.util.Log;

import com.evtator.utils.KimiDebug;

import java.util.ArrayList;
import java.util.HashMap;

public class PluginManager {

	private HashMap<String, PluginEntry>mPluginsByLabel;

	private Context mAppContext;
	
	private static PluginManager sManager;
	
	private static final byte[]SYNC=new byte[0];
	
	private boolean mHasLoaded;

	private static final String TAG = "PluginManager";
	
	private PluginManager(Context cxt){
		mPluginsByLabel=new HashMap<String, PluginEntry>();
		mAppContext=cxt;
	}
	
	public static PluginManager getDefault(Context cxt){
		if(sManager==null){
			synchronized (SYNC) {
				if(sManager==null) sManager=new PluginManager(cxt.getApplicationContext());
			}
		}
		return sManager;
	}

	private void setPlugins(AssetsPluginProvider assetsPluginProvier) {
		ArrayList<PluginEntry> entryList = assetsPluginProvier.providePlugins();
		if (entryList == null) entryList = new ArrayList<PluginEntry>();
		PluginEntry entry;
		for (int i = 0, len = entryList.size(); i < len; i++) {
			entry = entryList.get(i);
			// A repeated label replaces the earlier entry.
			mPluginsByLabel.put(entry.label, entry);
		}
	}
	
	public synchronized void loadAllPlugins(){
		if(!mHasLoaded){
			KimiDebug.Log("loadPlugins");
			// Set before loading, so a load that throws is not retried.
			mHasLoaded=true;
			setPlugins(new AssetsPluginProvider(mAppContext));
		}
	}


	/**
	 * Returns a new instance on each call. It returns null for an unknown label or a failed
	 * creation.
	 */
	public Plugin findPlugin(String plugin) {
		PluginEntry entry = mPluginsByLabel.get(plugin);
		Plugin p = null;
		if (entry == null) {
			Log.e(TAG, "label [" + plugin + "] does not exists in plugin.xml");
		} else {
			p = entry.createPlugin();
			if (p != null) {
				p.mPluginEntry = entry;
			}
		}
		return p;
	}
}
