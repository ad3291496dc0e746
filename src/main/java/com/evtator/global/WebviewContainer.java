/*
 * Pairs one data item with the plugin that renders it and the WebView that plugin builds. The
 * constructor looks up the plugin by the item's type, attaches the activity and the item to it,
 * and asks it for a view, but skips all of this when the item or its id is missing. getPlugin()
 * and getWebView() fill in a missing plugin or view on first use. Two capture methods turn the
 * view into a Bitmap, and release() hides and destroys it.
 */
package com.evtator.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.view.View;
import android.webkit.WebView;

import com.evtator.plugin.DataItem;
import com.evtator.plugin.Plugin;
import com.evtator.plugin.PluginManager;
import com.evtator.utils.KimiDebug;

public class WebviewContainer {
	private DataItem mDataItem;
	private Plugin mPlugin;
	private WebView mWebView;
	Activity mActivity;
	private int mIndex;
	private int mState;

	public WebviewContainer(Activity activity, DataItem item, int index) {
		KimiDebug.Log("WebviewContainer,item= "+(item == null ? null : item.dataId)+",index="+index);
		setIndex(index);
		mActivity = activity;
		mDataItem = item;
		startLoad();
	}

	private void startLoad() {
        // An empty id skips loading, so mPlugin and mWebView stay null until the lazy getters are
        // called.
        if (mDataItem != null && !"".equals(mDataItem.dataId)){
        	mPlugin = getPlugin(mDataItem);
        	// getPlugin() returns the plugin cached on the line above, so the plugin is not
        	// attached a second time. Without a plugin there is no view to build.
        	if (mPlugin != null) mWebView = (WebView)getView(getPlugin(), mDataItem);
       }
	}

	public void release() {
		// Without an id or a plugin no view was built.
		if (mWebView == null) return;
		mWebView.setVisibility(View.GONE);
		mWebView.destroy();
	}
	
	/**
	 * Copies the view's drawing cache into a new bitmap. The cache is turned off again in finally
	 * so it is not kept between captures.
	 */
	public Bitmap getCurrrentPageCapture() {
        getWebView().setDrawingCacheEnabled(true);  
        Bitmap bmp = null;
        try {  
        	bmp = Bitmap.createBitmap(getWebView().getDrawingCache());
        } catch (NullPointerException e) {  
        	// no drawing cache available, return null
        } finally {
        	getWebView().setDrawingCacheEnabled(false);
        }
        return bmp;
	}
	
	/**
	 * Draws the whole recorded page rather than only the visible part, so the bitmap size follows
	 * the picture. At 4 bytes per pixel, a 1080 x 5000 page takes about 21.6 MB.
	 */
	public Bitmap getWebViewCapture() {
		final Picture snapShot = getWebView().capturePicture();
		Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(),
				snapShot.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		snapShot.draw(canvas);
		return bmp;

	}
	
	
	public DataItem getDataItem() {
		return mDataItem;
	}

	public Plugin getPlugin() {
		if (null == mPlugin) {
			mPlugin = getPlugin(mDataItem);
		}
		return mPlugin;
	}

	public WebView getWebView() {
		if (null == mWebView) {
			mWebView = (WebView)getView(getPlugin(), mDataItem);
			// Zoom support is set only on a view built here, not on one built by startLoad().
			mWebView.getSettings().setSupportZoom(true);
		}
		return mWebView;
	}

	/**
	 * A disabled plugin is treated as missing. Each call runs the three attach steps again, in
	 * this order.
	 */
	private Plugin getPlugin(DataItem item) {
		Plugin p = PluginManager.getDefault(mActivity).findPlugin(item.type);
		if (p == null || p.isDisabled()) {
			p = null;
		} else {
			p.onAttachActivity(mActivity);
			p.onAttacheDataItem(item);
			p.onCreatePackage();
		}
		return p;
	}

	/**
	 * The item's body is the content, and no parent view is given.
	 */
	private View getView(Plugin plugin, DataItem item) {
		return plugin.onCreateViewPackage(mActivity.getLayoutInflater(),
				null, item.body);
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

}
