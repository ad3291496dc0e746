/*
 * Tests id-list navigation and its deletable count, the merge cap set by the stored maximum, and
 * how next and prev behave across a service restart after one item's files are deleted. It also
 * checks that FileHelper rejects ids containing "..", and that upgrading the database from version
 * 1 to 2 keeps existing rows, empties their modify time and leaves no temp table behind.
 */
package com.evtator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtator.Host;
import com.evtator.database.DatabaseHelper;
import com.evtator.plugin.DataItem;
import com.evtator.utils.IdList;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    @Test
    public void idListOffsetsLastVisitAndDeletableCount() {
        // Ids RD0 to RD229, so an index equals the number in the id.
        IdList ids = new IdList();
        for (int i = 0; i < 230; i++) {
            ids.add("RD" + i);
        }
        assertEquals(IdList.INDEX_NONE, ids.getLastVisitIndex());
        // With no current id, an offset of 0 gives index 0.
        assertEquals("RD0", ids.getNextId(0));
        ids.setCurrentId("RD10");
        // From RD10, an offset of 2 gives RD12 and moves the last visit to 12.
        assertEquals("RD12", ids.getNextId(2));
        assertEquals(12, ids.getLastVisitIndex());
        assertEquals("RD11", ids.getNextId(1));
        assertEquals("a lower index leaves the last visit", 12, ids.getLastVisitIndex());
        assertEquals("RD7", ids.getPrevId(3));
        // From index 10, going back 11 falls below 0 and gives null; going forward 220 passes the
        // last index, 229, and also gives null.
        assertNull(ids.getPrevId(11));
        assertNull(ids.getNextId(220));
        ids.setCurrentId("");
        assertEquals("empty ids are ignored", "RD10", ids.getCurrentId());
        ids.setCurrentId("gone");
        // An id not in the list sets the current index to 0.
        assertEquals(0, ids.getCurrentIndex());
        assertEquals(0, ids.getDeletableCount());
        ids.setCurrentId("RD200");
        assertEquals(0, ids.getDeletableCount());
        ids.setCurrentId("RD225");
        // Index 225 gives 25 deletable, with 225 ids to the left and 230 - 225 - 1 = 4 to the
        // right.
        assertEquals(25, ids.getDeletableCount());
        assertEquals(225, ids.getLeftItemCount());
        assertEquals(4, ids.getRightItemCount());
    }

    @Test
    public void mergeKeepsTheListUnderTheStoredMaximum() {
        Host.newDevice(true);
        // The maximum of 4 is stored before the service is created, so the merge of five synced
        // ids keeps four and drops RD1001 from both lists.
        SyncTest.prefs().edit().putInt(SyncService.PREFS_MAX_ITEM, 4).commit();
        SyncService service = Host.createService();
        SyncTest.command(service, SyncService.ACTION_APP_FOREGROUND);
        Host.waitFor("merged", () -> service.getIdList().size() == 4);
        Host.pass(1500);
        assertEquals(Arrays.asList("RD1002", "SYS2001", "RD1003", "RD1004"), service.getIdList());
        assertNull(service.getItemList().findItem("RD1001"));
    }

    @Test
    public void nextAndPrevSkipWhatWasShownAndDropIdsWhoseFilesAreGone() {
        Host.newDevice(true);
        SyncService first = Host.createService();
        SyncTest.command(first, SyncService.ACTION_APP_FOREGROUND);
        Host.waitFor("synced", () -> first.getIdList().size() == 5);
        Host.pass(1500);
        first.getIdList().setCurrentId("RD1002");
        // The first service leaves RD1002 as current before going to the background.
        SyncTest.command(first, SyncService.ACTION_APP_BACKGROUND);

        FileHelper files = FileHelper.getItemFileHelper();
        // With SYS2001's files deleted, the new service's next skips that id and removes it from
        // both lists.
        files.deleteItemById("SYS2001");
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            got.add(service.next(false).dataId);
        }
        assertEquals(Arrays.asList("RD1002", "RD1003", "RD1004"), got);
        assertFalse(service.getIdList().contains("SYS2001"));
        assertNull(service.getItemList().findItem("SYS2001"));
        // prev returns RD1001 once; the next prev gives null because RD1002 was shown already.
        assertEquals("RD1001", service.prev().dataId);
        assertNull("RD1002 was shown already", service.prev());
    }

    @Test
    public void fileHelperRefusesIdsThatLeaveItsFolder() {
        FileHelper files = FileHelper.getItemFileHelper();
        // Each of these ids contains "..", and every one must throw IllegalArgumentException.
        for (String id : new String[] {"../favorites", "..", "a/../../x"}) {
            try {
                files.getOriginalFileById(id);
                fail(id);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A plain id maps to items/<id>/original.
        assertTrue(files.getOriginalFileById("RD1").getPath().endsWith("items/RD1/original"));
    }

    @Test
    public void upgradeToVersionTwoKeepsTheRowsWithoutModifyTime() {
        DatabaseHelper helper = new DatabaseHelper(Host.app());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_MAIN_ID, "RD1");
        values.put(DatabaseHelper.COLUMN_MAIN_TYPE, "READER");
        values.put(DatabaseHelper.COLUMN_MAIN_FLAG, 3);
        values.put(DatabaseHelper.COLUMN_MAIN_LAST_MODIFY_TIME, 123L);
        long row = db.insert(DatabaseHelper.TABLE_MAIN, null, values);
        // A row is inserted under the current schema, then the upgrade from 1 to 2 runs on the
        // same database.
        helper.onUpgrade(db, 1, 2);
        Cursor c = db.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_MAIN, null);
        assertTrue(c.moveToFirst());
        assertEquals(row, c.getLong(c.getColumnIndex(DatabaseHelper.COLUMN_MAIN_INDEX)));
        assertEquals("RD1", c.getString(c.getColumnIndex(DatabaseHelper.COLUMN_MAIN_ID)));
        assertEquals(3, c.getInt(c.getColumnIndex(DatabaseHelper.COLUMN_MAIN_FLAG)));
        // Index, id and flag survive the upgrade, while the modify time reads back as an empty
        // string.
        assertEquals("", c.getString(c.getColumnIndex(DatabaseHelper.COLUMN_MAIN_LAST_MODIFY_TIME)));
        assertFalse(c.moveToNext());
        c.close();
        Cursor temp = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] {DatabaseHelper.TABLE_TEMP});
        // The temp table used during the upgrade no longer exists afterwards.
        assertEquals(0, temp.getCount());
        temp.close();
        helper.close();
    }
}
