package com.evtator.global;

import android.app.Application;
import android.util.Log;

import com.evtator.lib.request.RequestConfiguration;
import com.evtator.plugin.PluginManager;
import com.evtator.utils.KimiDebug;

import java.io.File;

public class KimiApplication extends Application {
    // App key
    public static final String ANALYSIS_KEY = "KIMIREADER";
    // App channel
    public static final String CHANNEL = "MOBGI";

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before RequestConfiguration is initialised so that it reads the final
        // DEBUG_VERSION.
        determineDebug();
        PluginManager.getDefault(this).loadAllPlugins();
        RequestConfiguration.initConfiguration(KimiDebug.DEBUG_VERSION);
    }

    /**
     * Debug mode turns on only if the file names in .garnemex/back_d, in the app's private files
     * folder that no other app can write, are integers whose sum is exactly 100, for example "40"
     * and "60". A non-numeric name stops the summing, and the sum reached so far is still checked.
     */
    private void determineDebug() {
        final File home = getFilesDir();
        File backDoorDir = new File(home.getPath() + File.separator + ".garnemex", "back_d");
        if (backDoorDir.exists()) {
            String[] files = backDoorDir.list();
            if (files != null) {
                int count = 0;
                try {
                    for (String fileName : files) {
                        count += Integer.parseInt(fileName);
                    }
                } catch (NumberFormatException nfe) {
                    // do nothing
                }
                if (count == 100) {
                    Log.i("KimiApp", "found another way to go to happiness or hell");
                    KimiDebug.DEBUG_VERSION = KimiDebug.ADD_TIME_STAMP = KimiDebug.SHOW_ID_IN_TITLE = true;
                }
            }
        }
    }

}
