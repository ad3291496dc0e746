/*
 * Runs under Robolectric with native graphics. It prepares a fresh device through Host with the
 * guide unseen and boots KimiActivity against a newly created SyncService. It then prints whether
 * the guide is shown, plus each gallery page's id, type and first h2 heading, marking the current
 * page with ">". The decor view is also drawn into a bitmap and saved as PNG at the path in the
 * "screenshot" system property, or at target/kimi-main.png.
 */
package com.evtator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.evtator.global.KimiActivity;
import com.evtator.global.WebViewGallery;
import com.garnemex.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app the way its host does (README: the start command), with the stand-in server up,
 * and prints what the main screen holds. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // false leaves the first-run guide unseen, so the guide line reports whether it covers the
        // gallery on a first launch.
        Host.newDevice(false);
        KimiActivity kimi = Host.boot(Host.createService());
        WebViewGallery gallery = (WebViewGallery) kimi.findViewById(R.id.gallery_webview);

        StringBuilder out = new StringBuilder("\n=== Kimi reader on screen ===\n");
        out.append(KimiActivity.User_guide_showing ? "first-run guide shown over the gallery\n" : "gallery shown\n");
        out.append(gallery.getChildCount()).append(" gallery pages, current ").append(gallery.getCurIndex()).append(":\n");
        // The reluctant group stops at the first closing tag, and [^>]* lets the h2 carry
        // attributes; for example <h2 class="t">Title</h2> yields Title.
        Pattern heading = Pattern.compile("<h2[^>]*>(.*?)</h2>");
        for (int i = 0; i < gallery.getChildCount(); i++) {
            // Robolectric renders no page, so the shadow hands back the HTML string last loaded
            // into each WebView.
            String html = shadowOf((WebView) gallery.getChildAt(i)).getLastLoadDataWithBaseURL().data;
            Matcher m = heading.matcher(html);
            // Pages list in gallery order, and only the page at getCurIndex gets the " > " prefix.
            out.append(i == gallery.getCurIndex() ? " > " : "   ").append(gallery.getContainer(i).getDataItem().dataId)
                    .append(" [").append(gallery.getContainer(i).getDataItem().type).append("] ")
                    .append(m.find() ? m.group(1) : "?").append('\n');
        }
        View root = kimi.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so this relies on setup having laid out
        // the window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels instead of recording calls.
        root.draw(new Canvas(shot));
        String file = System.getProperty("screenshot", "target/kimi-main.png");
        // try-with-resources closes the file even when compress throws.
        try (FileOutputStream png = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.append("screenshot: ").append(file).append('\n');
        System.out.println(out);
    }
}
