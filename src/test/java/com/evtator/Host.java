package com.evtator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evtator.global.KimiActivity;
import com.evtator.global.SplashActivity;
import com.evtator.service.SyncService;
import com.garnemex.stub.ReaderServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED) : null);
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
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Intent next = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(KimiActivity.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds; the app's own threads go on meanwhile. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("timed out waiting for " + what);
    }
}
