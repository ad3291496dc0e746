/*
 * Sends each analytics event to two trackers, Baidu StatService and DSTrackAPI. init configures
 * both, and onResume and onPause forward lifecycle calls to Baidu only.
 */
package com.evtator.utils;

import android.app.Activity;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.s1.eventstrack.DSTrackAPI;

import java.util.HashMap;

public class AnalysisUtils {
	
	public static final String STATIC_BAIDU_APP_KEY = "YOUR_BAIDU_APP_KEY";
	
	/**
	 * Event ids passed to onEvent; the same id string goes to both trackers.
	 */
	public final static String 
			STATIC_NEXT = "001", 
			STATIC_NEXT_LONG_PRESS = "002",
			STATIC_PREV = "003",
			STATIC_SHARE_CONTENT = "004",
			STATIC_ORIGNAL_CONTENT = "005",
			STATIC_SHARE_MENU = "006",
			STATIC_SHOW_UPDATE = "007",
			STATIC_CONFIRM_UPDATE = "008",
			STATIC_CANCLE_UPDATE = "009",
			STATIC_MENU_MAIN = "010",
			STATIC_MENU_FAVORITE = "011",
			STATIC_SHARE_LOCALE_COLLECT = "012",
			STATIC_SHARE_WECHAT = "021",
			STATIC_SHARE_WECHAT_MOMENT = "022",
			STATIC_SHARE_WECHAT_COLLECT = "023",
			STATIC_SHARE_QQZONE = "024",
			STATIC_SHARE_MORE = "025";
	
	/**
	 * Sets the Baidu key, channel and start-up send strategy, then starts DSTrackAPI with a prefix
	 * for custom events.
	 */
	public static void init(Activity a){
		StatService.setAppKey(STATIC_BAIDU_APP_KEY);
		StatService.setAppChannel(a, "MOBGI", true);
		StatService.setOn(a, 1);
		StatService.setSendLogStrategy(a, SendStrategyEnum.APP_START, 0);
		DSTrackAPI.initAppTrack(a, "KIMIREADER", "MOBGI");
		DSTrackAPI.setCustomEventPrefix(true, "KR");
	}
	
	public static void onResume(Activity a){
		StatService.onResume(a);
	}
	
	public static void onPause(Activity a){
		StatService.onPause(a);
	}
	
	public static void onEvent(Activity a, String id, String describe){
		StatService.onEvent(a, id, describe);
		
		// DSTrackAPI receives the description as the single "key" entry of a map, while Baidu
		// receives it as the event label.
		HashMap<String,String> map  = new HashMap<String,String>();  
		map.put("key", describe);
		DSTrackAPI.trackEvent(id, map);
	}
}
