/*
 * Plain data holder for server-supplied tuning values (durations and cache counts), plus a wrapper
 * that pairs an integer reply code with one config.
 */
package com.evtator.service;

import com.evtator.global.ProguadSkipInterface;

public class AppConfig implements ProguadSkipInterface{
	
	/* 以下字段必须和服务器返回数据一致！禁止改名+修改 */
	public int min_check_version_duration; //每隔一段时间需要check version
	public int max_cache_img_count;
	public int max_cache_content_count;
	public int new_version_repeat_duration;
	public long foreground_update_duration;
	public long background_update_duration;
	
	/**
	 * Reply shape: an integer code beside the config object held in result.
	 */
	public static class AppConfigWrapper implements ProguadSkipInterface{
		public int code;
		public AppConfig result;
	}
}
