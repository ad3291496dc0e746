/*
 * Robolectric tests of SyncService's syncing against ReaderServer, which runs in the same JVM.
 * Each test sends a command through ServiceHelper and has Host hand it to the service. It then
 * waits for what a sync should leave: ids in the IdList, database rows and body files, preferences
 * or alarms. Progress is measured by counting the GET /agent/sync requests that ReaderServer
 * records. Between steps the test sets the last-sync time in the preferences to 0, so the next
 * sync is not held back by the interval.
 */
package com.evtator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.evtator.Host;
import com.evtator.database.DatabaseHelper;
import com.evtator.utils.IdList;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences(SyncService.PREFS_KIMI_SP, 0);
    }

    /**
     * Counts sync calls by the exact method and path that ReaderServer logs for each API request.
     * The list is static and never cleared here, so tests compare the count with one taken
     * earlier, not with zero. Server threads keep appending to the synchronized list, so iterating
     * it directly without its lock could throw ConcurrentModificationException; the loop iterates
     * over a copy instead.
     */
    static int syncRequests() {
        int n = 0;
        for (String r : new ArrayList<String>(ReaderServer.requests)) {
            n += r.equals("GET /agent/sync") ? 1 : 0;
        }
        return n;
    }

    /**
     * Queues the action as a service start through ServiceHelper, then has Host hand the queued
     * commands to the given instance. A sync the command starts may finish later, which is why
     * callers wait on conditions afterwards.
     */
    static void command(SyncService service, String action) {
        ServiceHelper.sendCommand(Host.app(), action);
        Host.deliverCommands(service);
    }

    @Test
    public void foregroundSyncStoresIdsRowsAndBodiesThatTheNextStartReadsBack() {
        Host.newDevice(true);
        SyncService service = Host.createService();
        int before = syncRequests();
        command(service, SyncService.ACTION_APP_FOREGROUND);
        List<String> served = ReaderServer.articleIds();
        Host.waitFor("ids merged", () -> service.getIdList().equals(served));
        assertEquals(before + 1, syncRequests());
        DatabaseHelper db = new DatabaseHelper(Host.app());
        for (String id : served) {
            // Each merged id must get both a row in the main table and a non-empty original body
            // file; the id list alone is not enough.
            Host.waitFor("row and body of " + id, () -> db.isItemExist(DatabaseHelper.TABLE_MAIN, id)
                    && FileHelper.getItemFileHelper().getOriginalFileById(id).length() > 0);
        }
        db.close();

        // A second foreground command right after the first must not reach the server, because the
        // last-sync time was not reset; the count stays at before + 1.
        command(service, SyncService.ACTION_APP_FOREGROUND);
        Host.pass(1500);
        assertEquals("throttled within the interval", before + 1, syncRequests());

        service.getIdList().setCurrentId("RD1002");
        service.getIdList().setLastVisitId("SYS2001");
        command(service, SyncService.ACTION_APP_BACKGROUND);
        // Backgrounding stores the ids joined by underscores, with a trailing one, e.g.
        // RD1001_RD1002_SYS2001_RD1003_RD1004_ when only the five starting articles are served.
        assertEquals(String.join("_", served) + "_", prefs().getString(SyncService.PREFS_ID_LIST, null));
        SyncService next = Robolectric.buildService(SyncService.class).create().get();
        assertEquals(served, next.getIdList());
        assertEquals("RD1002", next.getIdList().getCurrentId());
        assertEquals("SYS2001", next.getIdList().getLastVisitId());
        assertEquals(served.size(), next.getItemList().size());

        ReaderServer.addArticle("RD6001", "READER", "新到的文章", "<p>新</p>", 1700000000L);
        prefs().edit().putLong(SyncService.PREFS_LAST_SYNC_TIME, 0).commit();
        command(next, SyncService.ACTION_APP_FOREGROUND);
        // The new id must be inserted directly after the last-visited id SYS2001, which sits
        // mid-list, instead of being appended.
        Host.waitFor("the new id merged after the last visited",
                () -> next.getIdList().indexOf("RD6001") == next.getIdList().indexOf("SYS2001") + 1);
    }

    /**
     * Adds articles RD90<from> to RD90<to - 1>, e.g. articles(10, 18) adds RD9010 through RD9017.
     * ReaderServer has no way to remove them, so later tests in the JVM see them too.
     */
    static void articles(int from, int to) {
        for (int i = from; i < to; i++) {
            ReaderServer.addArticle("RD90" + i, "READER", "文章" + i, "<p>正文</p>", 1700000000L);
        }
    }

    /** A new device's service once its first foreground sync has merged every served article. */
    static SyncService firstSync() {
        Host.newDevice(true);
        SyncService service = Host.createService();
        command(service, SyncService.ACTION_APP_FOREGROUND);
        int n = ReaderServer.articleIds().size();
        Host.waitFor("first sync", () -> service.getIdList().size() == n);
        return service;
    }

    @Test
    public void onMobileDataTenArticlesLeftToReadAreEnough() {
        articles(10, 18);
        SyncService service = firstSync();
        IdList ids = service.getIdList();
        int n = ids.size();
        Host.pass(1500);
        int before = syncRequests();
        Host.network(ConnectivityManager.TYPE_MOBILE, true);
        // Current and last visited at n - 11 leave ten ids after them, n - 10 to n - 1. With n =
        // 13 the position is index 2, with indexes 3 to 12 still unread.
        ids.setCurrentId(ids.get(n - 11));
        ids.setLastVisitId(ids.get(n - 11));
        prefs().edit().putLong(SyncService.PREFS_LAST_SYNC_TIME, 0).commit();
        command(service, SyncService.ACTION_APP_FOREGROUND);
        Host.pass(1500);
        assertEquals("10 left", before, syncRequests());

        // Current at n - 10 leaves nine ids after it while the last visited is at n - 2. The wait
        // below names nine, so the count runs from the current id, and nine is too few on mobile
        // data.
        ids.setCurrentId(ids.get(n - 10));
        ids.setLastVisitId(ids.get(n - 2));
        command(service, SyncService.ACTION_APP_FOREGROUND);
        Host.waitFor("the sync with 9 left", () -> syncRequests() == before + 1);
        Host.waitFor("the mobile data hint",
                () -> Host.app().getString(R.string.t_mobile_sync_tips).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPageTurnSyncsOnlyWhenFewArticlesAreLeftToRead() {
        articles(10, 40);
        SyncService service = firstSync();
        IdList ids = service.getIdList();
        int n = ids.size();
        ids.setCurrentId(ids.get(n - 5));
        ids.setLastVisitId(ids.get(n - 5));
        articles(40, 50);
        prefs().edit().putLong(SyncService.PREFS_LAST_SYNC_TIME, 0).commit();
        command(service, SyncService.ACTION_APP_FOREGROUND);
        // The second sync must add exactly the ten new ids, so 14 ids now follow the position at n
        // - 5.
        Host.waitFor("second sync", () -> ids.size() == n + 10);
        Host.pass(1500);
        int before = syncRequests();
        service.next(true);
        Host.pass(1500);
        assertEquals("14 left are enough", before, syncRequests());

        // Current at n + 5 in a list of n + 10 ids leaves four after it, n + 6 to n + 9, which
        // must make the next page turn sync.
        ids.setCurrentId(ids.get(n + 5));
        service.next(true);
        Host.waitFor("the sync with 4 left", () -> syncRequests() == before + 1);
    }

    @Test
    public void appConfigLandsInThePrefsInMillisecondsAndZerosAreIgnored() {
        // The foreground interval and the image cache size are served as zero; the asserts below
        // expect neither key to be stored.
        ReaderServer.config.put("foreground_update_duration", 0);
        ReaderServer.config.put("max_cache_img_count", 0);
        try {
            Host.newDevice(true);
            Host.createService();
            Host.waitFor("config stored", () -> prefs().contains(SyncService.PREFS_INTERVAL_BACK));
            assertTrue(prefs().contains(SyncService.PREFS_LAST_CHECK_CONFIG));
            // Seconds become milliseconds: background_update_duration 43200 s is stored as
            // 43,200,000 ms. The hour values 168 and 24 become 604,800,000 and 86,400,000 ms, and
            // max_cache_content_count 1000 is kept as a plain count.
            assertEquals(43200 * 1000L, prefs().getLong(SyncService.PREFS_INTERVAL_BACK, 0));
            assertEquals(168 * 3600 * 1000L, prefs().getLong(SyncService.PREFS_VERSION_NO_DISTURB, 0));
            assertEquals(24 * 3600 * 1000L, prefs().getLong(SyncService.PREFS_CHECK_UPDATE_INTERVAL, 0));
            assertEquals(1000, prefs().getInt(SyncService.PREFS_MAX_ITEM, 0));
            assertFalse(prefs().contains(SyncService.PREFS_INTERVAL_FORE));
            assertFalse(prefs().contains(SyncService.PREFS_MAX_PICS));
        } finally {
            ReaderServer.config.put("foreground_update_duration", 600);
            ReaderServer.config.put("max_cache_img_count", 1500);
        }
    }

    @Test
    public void alarmsAndConnectivityReachTheServiceThroughSyncReceiver() {
        Host.newDevice(true);
        SyncService service = Host.createService();
        AlarmManager alarms = Host.app().getSystemService(AlarmManager.class);
        command(service, SyncService.ACTION_APP_FOREGROUND);
        // The foreground command schedules an alarm repeating every 600,000 ms on the
        // elapsed-realtime wakeup clock, matching the 600 s foreground_update_duration.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(10 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        Host.waitFor("first sync", () -> service.getIdList().size() > 0);
        Host.pass(1500);

        command(service, SyncService.ACTION_APP_BACKGROUND);
        // Going to the background replaces that alarm instead of adding one: there is still one
        // alarm, now every 43,200,000 ms, the 43200 s background_update_duration.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(12 * 3600 * 1000L, alarm.getIntervalMs());

        int before = syncRequests();
        prefs().edit().putLong(SyncService.PREFS_LAST_SYNC_TIME, 0).commit();
        // Sends the intent saved in the alarm's PendingIntent, as the alarm firing would; the
        // receiver must turn it into a start of SyncService with ACTION_ALARM_SYNC.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Host.app().sendBroadcast(fired);
        Host.waitFor("the broadcast", () -> shadowOf(Host.app()).peekNextStartedService() != null);
        assertEquals(SyncService.ACTION_ALARM_SYNC, shadowOf(Host.app()).peekNextStartedService().getAction());
        // Robolectric records the start without running the service, so the command is handed to
        // this instance here.
        Host.deliverCommands(service);
        Host.waitFor("the alarm's sync", () -> syncRequests() == before + 1);
        Host.pass(1500);

        prefs().edit().putLong(SyncService.PREFS_LAST_SYNC_TIME, 0).commit();
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor("the broadcast", () -> shadowOf(Host.app()).peekNextStartedService() != null);
        assertEquals(SyncService.ACTION_NETWORK_CONNECTED, shadowOf(Host.app()).peekNextStartedService().getAction());
        Host.deliverCommands(service);
        Host.waitFor("the connectivity sync", () -> syncRequests() == before + 2);

        // Once wifi is reported disconnected, the same connectivity broadcast must start no
        // service.
        Host.network(ConnectivityManager.TYPE_WIFI, false);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor("the broadcast", () -> true);
        assertEquals(null, shadowOf(Host.app()).peekNextStartedService());
    }
}
