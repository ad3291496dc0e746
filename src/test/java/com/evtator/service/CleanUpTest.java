/*
 * Tests how the sync service prunes read items once the id list is long enough, using the stub
 * reader server. After a sync gives 235 ids, two items are marked favourite, one gets an image
 * file and one folder gets a named pipe. Moving the current id to index 200 removes nothing, and
 * moving it to 225 removes the 25 oldest ids, their folders and their rows, except that favourites
 * keep both folder and row and the pipe folder stays on disk. A later sync and pass delete that
 * folder once the pipe is gone, and FileCleaner deletes folders that have no row.
 */
package com.evtator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.ConnectivityManager;

import com.evtator.Host;
import com.evtator.database.DatabaseHelper;
import com.evtator.plugin.DataItem;
import com.evtator.utils.IdList;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CleanUpTest {

    static int rows(DatabaseHelper db) {
        // Counts rows in the main table and closes the cursor before returning.
        Cursor c = db.getAllDataCursor(DatabaseHelper.TABLE_MAIN);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void pastTwoHundredReadTheOldestLeaveListsTableAndDiskButFavouritesStay() throws Exception {
        // These 230 articles plus those the stub already serves make 235 ids.
        for (int i = 0; i < 230; i++) {
            ReaderServer.addArticle(String.format("RD9%03d", i), "READER", "文章" + i, "<p>正文</p>", 1700000000L);
        }
        Host.newDevice(true);
        Host.network(ConnectivityManager.TYPE_MOBILE, true);
        SyncService service = Host.createService();
        SyncTest.command(service, SyncService.ACTION_APP_FOREGROUND);
        IdList ids = service.getIdList();
        Host.waitFor("235 ids", () -> ids.size() == 235);
        DatabaseHelper db = new DatabaseHelper(Host.app());
        Host.waitFor("235 rows", () -> rows(db) == 235);
        FileHelper files = FileHelper.getItemFileHelper();
        List<String> before = new ArrayList<String>(ids);
        // Items at indexes 0 and 3 get the favourite flag in storage and a copy in the favourite
        // folder.
        for (String favourite : new String[] {before.get(0), before.get(3)}) {
            DataItem item = new DataItem();
            item.dataId = favourite;
            item.flags = DataItem.FLAG_IS_FAVOR;
            service.modify(item);
            service.copyFileToFavoriteFolder(item);
            assertTrue(new File(files.getFavoriteDir(), favourite + "/original").exists());
        }
        assertTrue(new File(files.getImgDirById(before.get(1)), "pic.png").createNewFile());
        String stuck = before.get(6);
        // mkfifo on the host creates a named pipe inside item 6's folder; the test expects that
        // folder to outlast the first deleting pass.
        File fifo = new File(files.getDirById(stuck), "pipe");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());

        // At index 200 of 235 the deletable count stays 0, so no id is removed.
        ids.setCurrentId(before.get(200));
        service.onDestroyItem(null);
        Host.pass(3000);
        assertEquals("20 deletable are not enough", 235, ids.size());

        // At index 225 the 25 ids before it are deletable, leaving 210.
        ids.setCurrentId(before.get(225));
        service.onDestroyItem(null);
        Host.waitFor("25 ids removed", () -> ids.size() == 210);
        Host.pass(3000);
        for (String id : before) {
            if (ids.contains(id)) {
                continue;
            }
            // Every id removed is among the 25 oldest.
            assertTrue(id + " was among the oldest", before.indexOf(id) < 25);
            boolean favourite = id.equals(before.get(0)) || id.equals(before.get(3));
            boolean kept = favourite || id.equals(stuck);
            assertEquals(id + " folder", kept, files.getDirByIdWithoutCreate(id).exists());
            assertEquals(id + " row", favourite, db.isItemExist(DatabaseHelper.TABLE_MAIN, id));
        }
        assertFalse(ids.contains(stuck));
        assertTrue(ids.contains(before.get(225)));
        // Two more rows than ids because the favourites keep their rows.
        assertEquals(210 + 2, rows(db));

        assertTrue(fifo.delete());
        for (int i = 230; i < 250; i++) {
            ReaderServer.addArticle(String.format("RD9%03d", i), "READER", "文章" + i, "<p>正文</p>", 1700000000L);
        }
        // Zeroing the last sync time lets the next foreground command sync again, adding 20 ids
        // for 230 in all.
        SyncTest.prefs().edit().putLong(SyncService.PREFS_LAST_SYNC_TIME, 0).commit();
        SyncTest.command(service, SyncService.ACTION_APP_FOREGROUND);
        Host.waitFor("230 ids", () -> ids.size() == 230);
        // A further pass also reaches the stuck folder, now that its pipe is gone.
        ids.setCurrentId(ids.get(221));
        service.onDestroyItem(null);
        Host.waitFor("the stuck folder retried", () -> !files.getDirByIdWithoutCreate(stuck).exists());

        // Folders without a row are found and all deleted.
        List<File> orphans = new ArrayList<File>();
        // These 21 folders have no row, and clean deletes every one of them.
        for (int i = 0; i < 21; i++) {
            File orphan = files.getDirById(String.format("RD7%03d", i));
            assertTrue(new File(orphan, "original").createNewFile());
            orphans.add(orphan);
        }
        new FileCleaner().clean();
        Host.waitFor("the orphans deleted", () -> orphans.stream().noneMatch(File::exists));
        db.close();
    }
}
