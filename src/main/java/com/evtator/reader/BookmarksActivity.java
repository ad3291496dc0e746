/*
 * Reads the favourite rows through DatabaseHelper's cursor, derives a display title for each id
 * with ReaderItem.titleOf, and shows the titles in a one-line list in cursor order.
 */
package com.evtator.reader;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.evtator.database.DatabaseHelper;
import com.evtator.plugin.DataItem;

import java.util.ArrayList;

/**
 * Lists the favourite articles, newest first, by title.
 */
public class BookmarksActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> titles = new ArrayList<String>();
		Cursor cursor = new DatabaseHelper(this).getFavoriteItemCursor();
		try {
			while (cursor.moveToNext()) {
				// Only dataId is filled in, so titleOf gets an item whose other fields are unset.
				DataItem item = new DataItem();
				item.dataId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_MAIN_ID));
				String title = ReaderItem.titleOf(item);
				// Falls back to the id when no title is found, so every row still shows text.
				titles.add(title != null ? title : item.dataId);
			}
		} finally {
			// Runs even if reading a row throws, so the cursor is always released.
			cursor.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}
}
