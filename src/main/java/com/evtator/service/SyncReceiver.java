/*
 * Maps two broadcasts onto SyncService commands through ServiceHelper. The sync alarm action
 * always sends ACTION_ALARM_SYNC. A connectivity change sends ACTION_NETWORK_CONNECTED only when
 * the server is reachable, and every other action is ignored.
 */
package com.evtator.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evtator.utils.ContextUtils;

/**
 * Turns SyncService's alarm and connectivity changes into the service's commands.
 */
public class SyncReceiver extends BroadcastReceiver {

	public static final String ACTION_SYNC = "com.evtator.reader.sync";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_SYNC.equals(action)) {
			ServiceHelper.sendCommand(context, SyncService.ACTION_ALARM_SYNC);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
				&& ContextUtils.isServerReachable(context)) {
			ServiceHelper.sendCommand(context, SyncService.ACTION_NETWORK_CONNECTED);
		}
	}
}
