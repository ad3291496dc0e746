/*
 * Shows one reader item as an HTML page in a WebView and handles the star, bookmark and share
 * actions for it. onCreate reads two HTML templates once into static fields. onCreateView parses
 * the item JSON, fills a template picked by the clock and registers a JavaScript bridge. Sharing
 * is a round trip: shareTo remembers the target and calls the page's getbitmap(), the page answers
 * through the bridge's setBitmap with base64 image data, and onBitmapGet then acts on the
 * remembered target.
 */
package com.evtator.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evtator.plugin.DataItem;
import com.evtator.plugin.Plugin;
import com.evtator.reader.BookmarksActivity;
import com.evtator.reader.ReaderItem;
import com.evtator.service.FileHelper;
import com.evtator.service.SyncService;
import com.evtator.share.ShareUtil;
import com.evtator.utils.AnalysisUtils;
import com.evtator.utils.KimiDebug;
import com.evtator.utils.ResourceLoader;
import com.garnemex.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SystemPlugin extends Plugin {
    private static final String TAG = "SystemPlugin";

    /**
     * Prefix of links the page uses to talk to the app; the rest of the link is URL-decoded and
     * read either as a command or as a link to open.
     */
    private static final String APP_SCHEME = "system:";
    
    /**
     * Id of the only context-menu entry, matched again in onContextItemSelected.
     */
    private static final int ITEM_ID_SHARE = 1000;
    
    /**
     * These flags tell share() which analytics event to record: a share tapped inside the page, or
     * one chosen from a menu.
     */
    private static final int SHARE_FLAG_FROM_CONTENT = 1;
    private static final int SHARE_FLAG_FROM_MENU = 2;

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, String data) {
		// One timestamp picks both the template and the header colour, so each view takes its
		// whole look from a single clock reading.
		long time = System.currentTimeMillis();
		// pick one of the two templates depending on the current time
		String sourceFile;
		// Even milliseconds use the first template, odd ones the second.
		if (time % 2 == 0) {
			sourceFile = sTemplate1;
		} else {
			sourceFile = sTemplate2;
		}
		mWebView = new WebView(getActivity().getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From API 11 on, the page is drawn in software rather than on a hardware layer.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Any failure below lands in the catch and shows the bundled error page. That includes
		// malformed JSON, a null item, and templates that onCreate has not loaded yet, since a
		// null template throws on replace.
		try {
			ReaderItem item = new Gson().fromJson(data,
					ReaderItem.class);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new SystemWebViewClient());
			// Each missing field falls back to a static default, so every placeholder is replaced
			// with a non-null string.
			String title = item.title;
			if (title == null)
				title = sErrorTitle;
			mTitle = title;
			String content = item.detail;
			if (content == null)
				content = sErrorContent;
			String link = item.link;
			if (link == null)
				link = sErrorLink;
			mLink = link;
			String media = item.feed_title;
			if (media == null)
				media = sErrorMedia;
			// The item's texts are escaped: the page runs scripts and has the native callback.
			String finalSource = sourceFile.replace("REPLACE_TEXT_HEADER",
					TextUtils.htmlEncode(title)).replace("REPLACE_ARTICLE", TextUtils.htmlEncode(content)).replace(
					"REPLACE_ORIGNAL_LINK", TextUtils.htmlEncode(link)).replace("REPLACE_SOURCE_MEDIA",
					TextUtils.htmlEncode(media));

			// The colour index is the timestamp modulo the array length. With 5 colours, a time
			// ending in ...1237 gives index 2.
			String[] colors = getActivity().getResources()
					.getStringArray(R.array.reader_title_colors);
			finalSource = finalSource.replace("REPLACE_COLOR_HEADER", colors[(int)(time
					%colors.length)]);
			
			// The page reaches jsCallback under the name androidCallBack; shareTo relies on this
			// bridge for the setBitmap reply.
			mWebView.addJavascriptInterface(new jsCallback(),"androidCallBack");
			// With a null base URL, the filled template is loaded as inline HTML decoded as UTF-8.
			mWebView.loadDataWithBaseURL(null, finalSource, "text/html",
					"utf-8", null);
			KimiDebug.Log("SystemPlugin loadDataWithBaseURL finalSource="
					+ finalSource);
		} catch (Exception e) {
			if (KimiDebug.DEBUG_VERSION)
				e.printStackTrace();
			mWebView.loadUrl("file:///android_asset/reader/error.html");
		}
		// The WebView fills its container, and it is the same view that onDestroyView later
		// receives.
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		return mWebView;
	}
    
    /**
     * Returns null for null input or strings shorter than 1000 characters. Otherwise it stores the
     * data part in the static keyWordBitmapString, which getShareThumb decodes again, and then
     * decodes that part.
     */
    private Bitmap getBase64Bitmap(String base64){
    	Bitmap bitmap = null;
    	if (base64 != null && base64.length() >= 1000) {
			// The data after a "data:image/png;base64," prefix, or all of it without one.
			if(base64.indexOf(",") > 0){
				keyWordBitmapString = base64.substring(base64.indexOf(",") + 1);
			} else {
				keyWordBitmapString = base64;
			}
			byte[] bitmapArray = Base64.decode(keyWordBitmapString, Base64.DEFAULT);
			// BitmapFactory returns null when the bytes are not an image, so callers must handle a
			// null bitmap.
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,bitmapArray.length);
		}
    	return bitmap;
    }
    
	/**
	 * Only records an analytics event keyed by the attached item's dataId. In-page shares and menu
	 * shares get different event ids.
	 */
	private void share(int flag) {
		String param = getAttachedItem().dataId;
		if(flag == SHARE_FLAG_FROM_CONTENT){
			AnalysisUtils.onEvent(getActivity(), AnalysisUtils.STATIC_SHARE_CONTENT, param);
		}
		else {
			AnalysisUtils.onEvent(getActivity(), AnalysisUtils.STATIC_SHARE_MENU, param);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem rawItem) {
		boolean result;
		int id = rawItem.getItemId();
		// Star and bookmark entries are handled here and report true; every other id goes to the
		// base plugin.
		switch(id){
			case R.id.menu_id_star: // mark item as favorite
				markFavorOrNot(rawItem);
				result = true;
				break;
			case R.id.menu_id_bookmark: // show bookmarks
				showBookmarks();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(rawItem);
				break;
		}
		return result;
	}
	
	/**
	 * Flips the favourite bit on the attached item and sets the icon and toast to match. It hands
	 * the item to the sync service when one is bound; with no service, the change stays on the
	 * item object alone.
	 */
	private void markFavorOrNot(MenuItem rawItem){
		DataItem item = getAttachedItem();
		int imgId = 0;
		if((item.flags & DataItem.FLAG_IS_FAVOR) != 0){
			imgId = R.drawable.ic_action_star_off;
			item.flags &= ~DataItem.FLAG_IS_FAVOR;
			Toast.makeText(getActivity(), R.string.t_star_off, Toast.LENGTH_SHORT).show();
		}else{
			imgId = R.drawable.ic_action_star_on;
			item.flags |= DataItem.FLAG_IS_FAVOR;
			Toast.makeText(getActivity(), R.string.t_star_on, Toast.LENGTH_SHORT).show();
		}
		rawItem.setIcon(imgId);
		SyncService service = getBindedService();
		if(service != null){
			service.modify(item);
		}
	}
	
	private void showBookmarks(){
		Activity activity = getActivity();
		Intent i = new Intent(activity,BookmarksActivity.class);
		activity.startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		KimiDebug.Log("onCreateOptionsMenu");
		
		getActivity().getMenuInflater().inflate(R.menu.menu_reader,
				menu);
		
		DataItem item = getAttachedItem();
		MenuItem mi = menu
				.findItem(R.id.menu_id_star);
		// The icon starts from the same bit that markFavorOrNot toggles, so the menu and the item
		// agree.
		int imgId = ((item.flags & DataItem.FLAG_IS_FAVOR) == 0 ? R.drawable.ic_action_star_off
				: R.drawable.ic_action_star_on);
		mi.setIcon(imgId);
		return true;
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Choosing this entry leads to share(SHARE_FLAG_FROM_MENU) through onContextItemSelected.
		menu.add(0, ITEM_ID_SHARE, 0, getActivity().getString(
				R.string.menu_share));
	}

	@Override
	public void onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case ITEM_ID_SHARE:
			share(SHARE_FLAG_FROM_MENU);
			break;
		default:
			super.onContextItemSelected(item);
			break;
		}
	}
	
	@Override
	public void onDestroyView(View v) {
		super.onDestroyView(v);
		// The cast relies on v being the WebView returned by onCreateView.
		WebView wv = (WebView) v;
		wv.removeAllViews();
		wv.destroy();
		KimiDebug.Log("onDestroyView");
	}

	@Override
	public Bitmap getShareThumb(DataItem attachedItem) {
		// Rebuilds the thumbnail from the static string last stored by getBase64Bitmap. It stays
		// null until some page sends image data of at least 1000 characters, and it may come from
		// another instance's page.
		return getBase64Bitmap(keyWordBitmapString);
	}

	@Override
	public String getShareDescription(DataItem attachedItem) {
		return "我的和我小伙伴都惊呆啦，你的朋友最近在关注这些！快点进来看看吧";
	}

	private class SystemWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			KimiDebug.Log("SystemPlugin onPageFinished:" + url);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			KimiDebug.Log("shouldOverrideUrlLoading url=" + url);
			// For app links, the decoded text "SHARE" records an in-page share. Anything else is
			// taken as the article's original link: it is logged and handed to an ACTION_VIEW
			// activity.
			if (url.startsWith(APP_SCHEME)) {
				try {
					String urlData = URLDecoder.decode(
							url.substring(APP_SCHEME.length()), "UTF-8");
					if (urlData.equals("SHARE")) {
						share(SHARE_FLAG_FROM_CONTENT);
					} else {
						String param = getAttachedItem().dataId;
						AnalysisUtils.onEvent(getActivity(), AnalysisUtils.STATIC_ORIGNAL_CONTENT, param);
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(urlData));
							getActivity().startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
			} else {
				// Every other link also goes to an ACTION_VIEW activity instead of loading inside
				// this WebView.
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getActivity().startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returning true keeps the WebView from loading the URL itself, whichever branch ran.
			return true;
		}
	}
	
	/**
	 * Fallback texts substituted when the item JSON lacks a field.
	 */
	private static String sErrorTitle = "";
	private static String sErrorContent = "";
	private static String sErrorLink = "";
	private static String sErrorMedia = "";
	WebView mWebView;

	private String mTitle,mLink;
	
	/**
	 * The templates are shared by all instances and read by the first onCreate that finds them
	 * unset.
	 */
	private static String sTemplate1, sTemplate2;
	/**
	 * Share target set by shareTo and read by onBitmapGet; it must be set before the page calls
	 * setBitmap.
	 */
	private ShareUtil.SHARE mShare;
	@Override
	protected void onCreate() {
		super.onCreate();		
		// Both templates are read together, so a non-null first template means the second was read
		// too.
		if (sTemplate1 == null) {
			ResourceLoader l = ResourceLoader.getDefault(getActivity());
			sTemplate1 = l.readFile("system/template1.html");
			sTemplate2 = l.readFile("system/template2.html");
		}
	}

	/**
	 * Its methods are called from page JavaScript through the androidCallBack name, not from Java
	 * code in this class.
	 */
	class jsCallback{
		
		public void test(String data) {
			KimiDebug.Log("SystemPlugin js callback : test():"+data);
		}
		
		/**
		 * Receives the page image as base64, writes it as keywords.png in the keywords directory,
		 * then continues the pending share.
		 */
		public void setBitmap(String data) {
			KimiDebug.Log("SystemPlugin js callback : setBitmap()");
			Bitmap bm = getBase64Bitmap(data);
			// save key words file to cached
			FileHelper fh = FileHelper.getItemFileHelper();
			File keyFile = new File(fh.getKeywordsDIR(),
					"keywords." + "png");
			// The old file is removed first, so data that fails to decode leaves no image behind
			// from an earlier share.
			if (keyFile.exists())
				keyFile.delete();
			// Data that decodes to no picture leaves no file; the share goes on without it.
			if (bm != null) {
				try {
					OutputStream os = new FileOutputStream(keyFile);
					bm.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
					KimiDebug.Log("save key words file to "+keyFile.getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not a file was written, so the share always continues.
			onBitmapGet();
		}

	}

	/**
	 * The two WeChat targets and the collection target go to shareToWeChat, More only records a
	 * menu share event, and Sina or any other target does nothing.
	 */
	private void onBitmapGet(){
		KimiDebug.Log("onBitmapGet");
		// 0: session, 1: timeline, 2: favorite
		if(mShare.equals(ShareUtil.SHARE.Wechat)){
			shareToWeChat(0);
		}else if(mShare.equals(ShareUtil.SHARE.Timeline)){
			shareToWeChat(1);
		}else if(mShare.equals(ShareUtil.SHARE.WechatCollection)){
			shareToWeChat(WXSceneFavorite);
		}else if(mShare.equals(ShareUtil.SHARE.More)){
			share(SHARE_FLAG_FROM_MENU);
		}else if(mShare.equals(ShareUtil.SHARE.Sina)){
			// nothing to do for Sina
		}
	}
	
	@Override
	public void shareTo(ShareUtil.SHARE share) {
		mShare = share;
		KimiDebug.Log("SystemPlugin shareTo:"+share);
		// The reply comes later through jsCallback.setBitmap; nothing is shared if the page never
		// calls back.
		mWebView.loadUrl("javascript:getbitmap()");
	}

	@Override
	public String getShareTitle(DataItem dataItem) {
		return "TA最近竟然在看这些新闻！";
	}
	
	/**
	 * Static, so it outlives the instance that set it and is read by getShareThumb on any
	 * instance.
	 */
	private static String keyWordBitmapString;
}
