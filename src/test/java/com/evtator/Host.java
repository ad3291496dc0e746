package com.evtator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.evtator.global.KimiActivity;
import com.evtator.global.SplashActivity;
import com.evtator.global.WebViewGallery;
import com.evtator.service.SyncService;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Does the host's part for the tests: what Android would do around the app's own code. */
public final class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the installer grants an app that targets 16: every permission of its manifest. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
    }

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; connected false means no network. */
    public static void network(int type, boolean connected) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        ReflectionHelpers.setField(info, "mSubtypeName", type == ConnectivityManager.TYPE_WIFI ? "" : "LTE");
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
    }

    public static void startServer() {
        try {
            ReaderServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service as Android would on the first bind, and answers binds with its binder. */
    public static SyncService createService() {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SyncService.class),
                service.onBind(null));
        return service;
    }

    /** Hands each startService intent to the service, as Android does. */
    public static void deliverCommands(SyncService service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The splash, then KimiActivity from the intent the splash sent. */
    public static KimiActivity launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(KimiActivity.class, next).setup().get();
    }

    private static int devices;

    /**
     * A device that has never run the app: the installer's grants, a mounted SD card, Wi-Fi, its own ANDROID_ID (so
     * the stand-in server, which is up, serves it every article), and the first-run guide seen or
     * not.
     */
    public static void newDevice(boolean guideSeen) {
        grantPermissions();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + (++devices));
        network(ConnectivityManager.TYPE_WIFI, true);
        startServer();
        if (guideSeen) {
            app().getSharedPreferences(SyncService.PREFS_KIMI_SP, 0).edit().putInt("boot_times_12", 1).commit();
        }
    }

    /** Five more articles on the stand-in, RD1005 to RD1009, for runs that page further. */
    public static void moreArticles() {
        for (int i = 5; i <= 9; i++) {
            ReaderServer.addArticle("RD100" + i, "READER", "文章" + i, "<p>正文" + i + "</p>", 1700000000L);
        }
    }

    /** Launches the app on a new device and waits until the first sync has filled the gallery. */
    public static KimiActivity boot(SyncService service) {
        KimiActivity kimi = launch();
        deliverCommands(service);
        final WebViewGallery gallery = (WebViewGallery) kimi.findViewById(R.id.gallery_webview);
        waitFor("the first sync", () -> gallery.getChildCount() > 0);
        return kimi;
    }

    /** A tap on next, then the switch runs to its end. */
    public static void next(KimiActivity kimi) {
        View next = kimi.findViewById(R.id.kimi_next);
        next.performClick();
        assertFalse("disabled while switching", next.isEnabled());
        waitFor("the switch to end", next::isEnabled);
    }

    /** Lets ms of device time pass, so that delayed work on the app's threads runs. */
    public static void pass(long ms) {
        final long end = SystemClock.uptimeMillis() + ms;
        waitFor(ms + " ms", () -> SystemClock.uptimeMillis() > end);
    }

    /**
     * Lets time pass on the device, 50 ms a step, until the condition holds: the main looper and the
     * app's own handler threads run their due work meanwhile.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("timed out waiting for " + what);
    }
}
