/*
 * Tests start-up. The splash screen waits a little more than two seconds and then starts
 * KimiActivity, which binds SyncService. The app's debug flags turn on only from file names in a
 * folder under its private files directory. Pausing before the service is bound leaves no service.
 * Back on the splash screen stops the main screen from starting. Static debug flags are reset at
 * the end so that other tests do not inherit them.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.evtator.Host;
import com.evtator.utils.KimiDebug;
import com.evtator.service.SyncService;
import com.garnemex.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashStartsKimiActivityWhichBindsTheService() {
        Host.newDevice(false);
        SyncService service = Host.createService();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Nothing starts after 1.9 s, but KimiActivity has started after 2.6 s, so the splash
        // delay lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(Host.app()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(KimiActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        KimiActivity kimi = Robolectric.buildActivity(KimiActivity.class, next).setup().get();
        assertNotNull(kimi.findViewById(R.id.gallery_webview));
        assertFalse(KimiActivity.isInInit);
        // Idling the main looper lets the service connection arrive, after which the activity
        // holds the very service Host created.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, kimi.getService());
    }

    @Test
    public void debugTurnsOnOnlyWhenTheBackDoorNamesSumToOneHundred() throws Exception {
        // The switch is read from the app's private files; the SD card's folder, which other apps
        // can write, counts for nothing.
        File sdCard = new File(Environment.getExternalStorageDirectory(), ".garnemex/back_d");
        // A folder on external storage named "100" must not switch debug on; only the private copy
        // counts.
        sdCard.mkdirs();
        assertTrue(new File(sdCard, "100").createNewFile());
        File backDoor = new File(Host.app().getFilesDir(), ".garnemex/back_d");
        // Each case's names give the expected flag: 40+60 makes 100 and turns debug on, 40+50
        // makes 90 and leaves it off, "abc" leaves it off, 30+60 plus "x" leaves it off, and a
        // single "100" turns it on.
        String[][] cases = {{"40", "60"}, {"40", "50"}, {"abc"}, {"30", "60", "x"}, {"100"}};
        boolean[] debug = {true, false, false, false, true};
        for (int i = 0; i < cases.length; i++) {
            deleteAll(backDoor);
            backDoor.mkdirs();
            for (String name : cases[i]) {
                assertTrue(new File(backDoor, name).createNewFile());
            }
            // The flags are static, so they are cleared before each case; otherwise a true from an
            // earlier case would carry over.
            KimiDebug.DEBUG_VERSION = KimiDebug.SHOW_ID_IN_TITLE = KimiDebug.ADD_TIME_STAMP = false;
            // Running the application's onCreate again makes it read the folder anew for this
            // case.
            Host.app().onCreate();
            assertEquals(String.join(",", cases[i]), debug[i], KimiDebug.DEBUG_VERSION);
            // The two display flags follow DEBUG_VERSION: both on when it is on, not both on when
            // it is off.
            assertEquals(debug[i], KimiDebug.SHOW_ID_IN_TITLE && KimiDebug.ADD_TIME_STAMP);
        }
        // The last case leaves debug on, so the first page's HTML shows its id in brackets.
        Host.newDevice(true);
        WebViewGallery gallery = (WebViewGallery) Host.boot(Host.createService()).findViewById(R.id.gallery_webview);
        WebView page = (WebView) gallery.getChildAt(gallery.getCurIndex());
        assertTrue("the id in the title", shadowOf(page).getLastLoadDataWithBaseURL().data.contains("[RD1001]"));
        KimiDebug.DEBUG_VERSION = false;
    }

    /**
     * Deletes only the files directly inside dir, not nested folders. listFiles returns null when
     * dir does not exist yet, as on the first case.
     */
    static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Test
    public void leavingBeforeTheServiceIsBoundIsFine() {
        Host.newDevice(true);
        // Binding to SyncService is declared impossible, so the connection never comes and pause
        // must work with no service.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), SyncService.class));
        ActivityController<KimiActivity> kimi = Robolectric.buildActivity(KimiActivity.class).setup();
        kimi.pause();
        assertEquals(null, kimi.get().getService());
    }

    @Test
    public void backOnTheSplashCancelsTheMainScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Three seconds is longer than the splash delay, yet after back nothing has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
    }
}
