/*
 * Tests sharing from the reading screen. The menu key opens a popup of buttons, whose WeChat items
 * send a request that the WXAPIFactory stub keeps in lastRequest. The helper shared checks that
 * request's scene and a 150 by 150 thumbnail. Other items open a system chooser, do nothing, or
 * start SendToWXActivity. Links inside a page go through the WebView's client to the popup or to
 * the browser. A system page first asks its script for a picture of its heading and shares only
 * once the picture comes back through the JavaScript callback.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;

import com.evtator.Host;
import com.evtator.service.FileHelper;
import com.evtator.share.SendToWXActivity;
import com.evtator.utils.ContextUtils;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

/**
 * Native graphics mode makes Bitmap setPixel, compress and decode work on real pixels, which the
 * thumbnail sizes and png rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    static PopupWindow openPopup(KimiActivity kimi) {
        // A full down and up of the menu key opens the popup, which is then fetched as the latest
        // popup window of the application.
        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    static void click(PopupWindow popup, String text) {
        ViewGroup items = (ViewGroup) popup.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every child is cast to Button, so any other kind of child in the popup would throw
            // here.
            if (((Button) items.getChildAt(i)).getText().toString().equals(text)) {
                items.getChildAt(i).performClick();
                assertFalse(popup.isShowing());
                return;
            }
        }
        // Reached only when no button has the given text, so a renamed item fails with its name.
        throw new AssertionError("no item " + text);
    }

    static SendMessageToWX.Req shared(KimiActivity kimi, String item, int scene) {
        // Cleared first so that a click which sends nothing leaves null, and req.scene then fails,
        // instead of a stale request passing.
        WXAPIFactory.lastRequest = null;
        click(openPopup(kimi), item);
        SendMessageToWX.Req req = WXAPIFactory.lastRequest;
        assertEquals(scene, req.scene);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        return req;
    }

    @Test
    public void popupSharesToWeChatScenesToMoreAndToTheSettingScreen() {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        // Waits until the article's picture file has bytes before any share is tried.
        Host.waitFor("the article's picture fetched",
                () -> FileHelper.getItemFileHelper().getAdjustedFileById("RD1001").length() > 0);
        // Shared links carry this device's id as from_uid.
        String link = "http://reader.example/reader/view/RD1001?from_uid=" + ContextUtils.getUdid(Host.app());

        // The three WeChat items map to scenes 0, 1 and 2; each carries the same link, and the
        // title is taken from the stub server.
        SendMessageToWX.Req chat = shared(kimi, "微信好友", 0);
        assertEquals(link, chat.message.mediaObject.webpageUrl);
        assertEquals(ReaderServer.titleOf("RD1001"), chat.message.title);
        assertTrue(chat.message.description.startsWith("市内三座公园"));
        // The transaction starts with the item's label, READER.
        assertTrue(chat.transaction.startsWith("READER"));
        assertEquals(link, shared(kimi, "微信朋友圈", 1).message.mediaObject.webpageUrl);
        assertEquals(link, shared(kimi, "微信收藏", 2).message.mediaObject.webpageUrl);

        // The more item starts a system chooser around a send intent whose text is the title, a
        // newline and the article's source address.
        click(openPopup(kimi), "更多");
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ReaderServer.titleOf("RD1001") + "\nhttp://news.example/RD1001", send.getStringExtra(Intent.EXTRA_TEXT));

        WXAPIFactory.lastRequest = null;
        // Cancel only closes the popup: no activity starts and no request is sent.
        click(openPopup(kimi), "取消");
        assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(null, WXAPIFactory.lastRequest);

        click(openPopup(kimi), "设置");
        Intent setting = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SendToWXActivity.class.getName(), setting.getComponent().getClassName());
        // SendToWXActivity finishes itself as soon as it is created, and by then it has already
        // sent a request with the article's title and link.
        assertTrue(Robolectric.buildActivity(SendToWXActivity.class, setting).create().get().isFinishing());
        assertEquals(ReaderServer.titleOf("RD1001"), WXAPIFactory.lastRequest.message.title);
        assertEquals(link, WXAPIFactory.lastRequest.message.mediaObject.webpageUrl);
    }

    @Test
    public void pageLinksOpenThePopupOrTheBrowser() {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        WebViewGallery gallery = OverviewTest.gallery(kimi);
        WebView page = (WebView) gallery.getChildAt(gallery.getCurIndex());

        // A "reader:SHARE" link is consumed (the client returns true) and opens the share popup.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "reader:SHARE"));
        assertTrue(shadowOf(Host.app()).getLatestPopupWindow().isShowing());
        // Any other reader: link carries a percent-encoded address, which is opened decoded with
        // ACTION_VIEW.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "reader:http%3A%2F%2Fnews.example%2FRD1001");
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example/RD1001", view.getDataString());
    }

    /** A picture of random pixels, 40 high, as base64. */
    static String png(int width) {
        Bitmap heading = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
        // The fixed seed gives the same image on every run; ORing in 0xFF000000 makes each random
        // colour fully opaque.
        Random random = new Random(1);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 40; y++) {
                heading.setPixel(x, y, 0xFF000000 | random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        heading.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the base64 text on one line with no line breaks, as a data URL needs.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** What the page's getbitmap() hands to the app. */
    static void setBitmap(Object callback, String data) {
        // Reflection calls setBitmap with one String, as the page's script would through the
        // JavaScript interface.
        ReflectionHelpers.callInstanceMethod(callback, "setBitmap", ReflectionHelpers.ClassParameter.from(String.class, data));
    }

    @Test
    public void systemPageSharesThePictureOfItsHeading() throws Exception {
        // A READER body with no detail; the last part of the test reaches it and expects an empty
        // description.
        ReaderServer.addBody("RD5001", "READER", "{\"title\":\"无正文\",\"protocol\":\"html\",\"timestamp\":1700000000}");
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        // Two moves from RD1001 reach the system page SYS2001.
        Host.next(kimi);
        Host.next(kimi);
        WebViewGallery gallery = OverviewTest.gallery(kimi);
        assertEquals("SYS2001", gallery.getCurContainer().getDataItem().dataId);
        WebView page = (WebView) gallery.getChildAt(gallery.getCurIndex());
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The item's text reaches the page HTML-escaped, with & written as &amp;.
        assertTrue("the item's text escaped", html.contains("<div>科技、城市 &amp; 出行</div>"));

        WXAPIFactory.lastRequest = null;
        click(openPopup(kimi), "微信朋友圈");
        // On a system page the share item first asks the page for its picture by loading
        // javascript:getbitmap(), and nothing is sent yet.
        assertEquals("javascript:getbitmap()", shadowOf(page).getLastLoadedUrl());
        assertEquals(null, WXAPIFactory.lastRequest);

        Object callback = shadowOf(page).getJavascriptInterface("androidCallBack");
        // The picture arrives as a data URL. It is saved as keywords.png and then shared to scene
        // 1 with a fixed title and a 150-wide thumbnail.
        setBitmap(callback, "data:image/png;base64," + png(200));

        File keywords = new File(FileHelper.getItemFileHelper().getKeywordsDIR(), "keywords.png");
        assertTrue(keywords.exists());
        SendMessageToWX.Req req = WXAPIFactory.lastRequest;
        assertEquals(1, req.scene);
        assertEquals("TA最近竟然在看这些新闻！", req.message.title);
        assertEquals(150, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());

        // Base64 without the data: prefix is read too, and a canvas with nothing drawn still shares.
        click(openPopup(kimi), "微信好友");
        setBitmap(callback, png(300));
        // The 300-wide picture overwrites the saved file, so the file holds the latest picture.
        assertEquals(300, BitmapFactory.decodeFile(keywords.getPath()).getWidth());
        assertEquals(0, WXAPIFactory.lastRequest.scene);
        click(openPopup(kimi), "微信收藏");
        // "data:," has an empty payload, yet the share still goes out with scene 2.
        setBitmap(callback, "data:,");
        assertEquals(2, WXAPIFactory.lastRequest.scene);

        // A reader article without a detail shares an empty description.
        for (int i = 0; i < 3; i++) {
            Host.next(kimi);
        }
        assertEquals("RD5001", gallery.getCurContainer().getDataItem().dataId);
        assertEquals("", shared(kimi, "微信好友", 0).message.description);
    }
}
