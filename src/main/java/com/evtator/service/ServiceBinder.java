/*
 * Binder that gives bound clients the SyncService instance passed to its constructor.
 */
package com.evtator.service;

import android.os.Binder;

public class ServiceBinder extends Binder {

	private SyncService mService;
	public ServiceBinder(SyncService service) {
		mService = service;
	}
	
	public SyncService getService() {
		return mService;
	}
}
