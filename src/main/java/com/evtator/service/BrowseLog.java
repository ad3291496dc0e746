/*
 * Record of one viewed item: its id, time stayed, a timestamp and an integer like value starting
 * at 0.
 */
package com.evtator.service;

public class BrowseLog {
	public String dataId;
	public long stayed;
	public long timestamp;
	public int like = 0;
	
	@Override
	public String toString() {
		return "BrowseLog [dataId=" + dataId + ", stayed=" + stayed
				+ ", timestamp=" + timestamp + ", like=" + like + "]";
	}
}
