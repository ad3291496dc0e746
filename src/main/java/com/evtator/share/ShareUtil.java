package com.evtator.share;

public class ShareUtil {

	/**
	 * Where a plugin shares its item to.
	 */
	public enum SHARE {
		Wechat, Timeline, WechatCollection, Sina, More
	}
}
