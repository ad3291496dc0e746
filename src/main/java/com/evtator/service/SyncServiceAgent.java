/*
 * Static holder through which other code reaches the running SyncService, its preferences and its
 * two worker handlers. SyncService fills every field in initField and initHandle during onCreate,
 * so each stays null until the service has been created. The two handler getters are instance
 * methods, unlike the other accessors.
 */
package com.evtator.service;

import android.content.SharedPreferences;
import android.os.Handler;

public class SyncServiceAgent  {

	static SharedPreferences mSharedPreferences ;
	static SyncService  mSyncService;
	
	
	private static ItemsProcessHandler mItemsProcessHandler ;
	private static Handler mNonUiHandler;
	/**
	 * @return the mSharedPreferences
	 */
	public static SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}
	/**
	 * @return the mSyncService
	 */
	public static SyncService getSyncService() {
		return mSyncService;
	}
	/**
	 * @param sharedPreferences the mSharedPreferences to set
	 */
	public static void setSharedPreferences(SharedPreferences sharedPreferences) {
		mSharedPreferences = sharedPreferences;
		
	}
	/**
	 * @param syncService the mSyncService to set
	 */
	public static void setSyncService(SyncService syncService) {
		mSyncService = syncService;
	}
	
	
	public ItemsProcessHandler getItemsProcessHandler() {
		return mItemsProcessHandler;
	}
	
	public Handler getNonUiHandler() {
		
		return mNonUiHandler;
	}
	
	public static void setItemsProcessHandler(ItemsProcessHandler handle ){
		mItemsProcessHandler = handle;
	}
	
	public static void setNonUiHandler(Handler handle){
		mNonUiHandler = handle;
	}
	
}
