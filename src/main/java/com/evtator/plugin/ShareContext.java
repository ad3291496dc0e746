/*
 * Abstract source of a share title and description. Its static helpers build the item link and
 * transaction id in the same format as Plugin's.
 */
package com.evtator.plugin;

public abstract class ShareContext{
	public abstract String getTitle(DataItem item);
	public abstract String getDescription(DataItem item);
	public static String getWebLink(String dataId,String udid){
		return "http://reader.example/reader/view/"+dataId+"?from_uid="+udid;
	}
	public static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
