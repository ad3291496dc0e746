/*
 * Starts SyncService with the given command as the intent action, which onStartCommand then
 * dispatches on.
 */
package com.evtator.service;

import android.content.Context;
import android.content.Intent;

public class ServiceHelper {
	public static void sendCommand(Context cxt, String cmd) {
		Intent intent = new Intent(cxt, SyncService.class);
		intent.setAction(cmd);
		cxt.startService(intent);
	}

}
