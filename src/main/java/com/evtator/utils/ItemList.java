/*
 * Keeps DataItem headers in a linked list and loads an item's body from storage through the shared
 * item FileHelper. Lookups are linear and case-insensitive on dataId, and loading reads the body
 * into a clone rather than into the listed entry.
 */
package com.evtator.utils;

import android.util.Log;

import com.evtator.plugin.DataItem;
import com.evtator.service.FileHelper;

import java.util.Iterator;
import java.util.LinkedList;

public class ItemList extends LinkedList<DataItem> {

	private static final long serialVersionUID = -5895516871969215036L;
	private static final String TAG = "ItemList";

	FileHelper mFileHelper;

	public ItemList() {
		mFileHelper = FileHelper.getItemFileHelper();
	}

	public DataItem findItem(String dataId) {
		DataItem item = null;
		// Null or empty ids are logged and give null; otherwise the first match in list order
		// wins.
		if (dataId == null || dataId.length() == 0) {
			Log.e(TAG, "can not find id:" + dataId);
		} else {
			Iterator<DataItem> iterator = this.iterator();
			while (iterator.hasNext()) {
				DataItem tmp = iterator.next();
				if (tmp.dataId.equalsIgnoreCase(dataId)) {
					item = tmp;
					break;
				}
			}
		}
		return item;
	}

	public DataItem loadItemFromFileById(String id) {
		DataItem data = null;

		DataItem found = findItem(id);
		if (found == null) {
			KimiDebug.Log("no item found for id '" + id
					+ "', continue to next one");
			return null;
		}

		// The body is read into the clone, so the listed entry keeps only its header fields.
		data = found.clone();

		int rlt = mFileHelper.readBody(data);

		// With no SD card the clone is still returned, flagged FLAG_SDCARD_NOT_AVAILABLE. Any
		// other read failure returns null, as does an unknown id.
		if (rlt == FileHelper.READ_BODY_NO_SDCARD) {
			Log.w(TAG, "next...'" + data.dataId + "' no sdcard");
			data.flags |= DataItem.FLAG_SDCARD_NOT_AVAILABLE;
		} else if (rlt != FileHelper.READ_BODY_SUC) {
			Log.w(TAG, "next...'" + data.dataId
					+ "' was deleted, continue...");
			data = null;
		}
		return data;
	}
}
