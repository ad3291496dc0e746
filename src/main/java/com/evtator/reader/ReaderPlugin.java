/*
 * Renders one reader article into a WebView and handles its star, bookmark and share actions.
 * onCreate loads two HTML templates once into static fields. onCreateView parses the item's JSON
 * into a ReaderItem, fills the placeholders of one template and keeps the parsed item, title and
 * link in fields. share, getShareTitle, getShareThumb and getShareDescription read those fields,
 * so they need onCreateView to have run first. Taps inside the page are routed to
 * ReaderWebViewClient.
 */
package com.evtator.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evtator.plugin.DataItem;
import com.evtator.plugin.Plugin;
import com.evtator.service.SyncService;
import com.evtator.share.ShareUtil;
import com.evtator.utils.AnalysisUtils;
import com.evtator.utils.KimiDebug;
import com.evtator.utils.ResourceLoader;
import com.garnemex.reader.R;

import java.util.Calendar;

public class ReaderPlugin extends Plugin {
	private static final String TAG = "ReaderPlugin";
	
    /**
     * Menu id for the single context-menu entry; onContextItemSelected matches on it to start a
     * share.
     */
    public static final int ITEM_ID_SHARE = 4096;
	public static final int ITEM_ID_FAVORITE = 8192;
	
	/**
	 * Prefix that ReaderWebViewClient strips from in-page links before URL-decoding the rest.
	 */
	static final String APP_SCHEME = "reader:";
	/**
	 * Static, so the templates are read once and then shared by every plugin instance in the
	 * process.
	 */
	private static String sTemplate1, sTemplate2;	
	/**
	 * Fallbacks used when a parsed field is null; all four are empty strings here.
	 */
	private static String sErrorTitle = "";
	private static String sErrorContent = "";
	private static String sErrorLink = "";
	private static String sErrorTime = "";
	private static String sErrorMedia = "";
	
	static final int FAVORITE_FLAG_FROM_MENU = 0x10;
	static final int FAVORITE_FLAG_FROM_CONTENT = 0x10;
	
	/**
	 * share() compares only against SHARE_FLAG_FROM_CONTENT, so any other value is logged as a
	 * menu share.
	 */
	static final int SHARE_FLAG_FROM_CONTENT = 0x01;
	static final int SHARE_FLAG_FROM_MENU = 0x02;

	/**
	 * Set in onCreateView; mLink becomes the second line of the shared text.
	 */
	private String mTitle;
	private String mLink;
	private Long mTimestamp;
	private Context mContext;

	private ReaderItem mReaderItem;


	@Override
	protected void onCreate() {
		super.onCreate();
		mContext = getActivity().getApplicationContext();

		// The null check keeps later instances from reading the asset files again.
		if (sTemplate1 == null) {
			ResourceLoader loader = ResourceLoader.getDefault(getActivity());
			sTemplate1 = loader.readFile("reader/template1.html");
			sTemplate2 = loader.readFile("reader/template2.html");
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			String partialData) {
		long now = System.currentTimeMillis();
		
		// The parity of the current millisecond picks the template, e.g. now=1001 gives
		// sTemplate2.
		String template = (now % 2 == 0) ? sTemplate1 : sTemplate2;
		
		WebView wv = new WebView(getActivity().getApplicationContext());
		try {
			// The Gson result replaces the first object; copyFrom then overwrites dataId, type,
			// flags and body with the attached item's values.
			mReaderItem = new ReaderItem(getAttachedItem());
			mReaderItem = new Gson().fromJson(partialData, ReaderItem.class);
			mReaderItem.copyFrom(getAttachedItem());
			wv.setWebViewClient(new ReaderWebViewClient(this));

			String title = mReaderItem.title;
			// Only titles containing '&' are entity-decoded, e.g. "A &amp; B" becomes "A & B"; the
			// decoded title is stored back so the share title uses it too.
			if(mReaderItem.title != null && mReaderItem.title.contains("&")){
				//convert html entities
				title = Html.fromHtml(mReaderItem.title).toString();
				KimiDebug.Log("convent title from "+mReaderItem.title+" to "+title);
				mReaderItem.title = title;
			}
			
			
			String header = (title != null ? title : sErrorTitle);
			mTitle = header;
			// The article body is inserted as raw HTML, while the header, link and feed title are
			// HTML-encoded before substitution.
			String body = (mReaderItem.detail != null ? mReaderItem.detail
					: sErrorContent);
			String link = (mReaderItem.link != null ? mReaderItem.link
					: sErrorLink);
			mLink = link;
			String feedTitle = (mReaderItem.feed_title != null ? mReaderItem.feed_title
					: sErrorMedia);
			mTimestamp = mReaderItem.timestamp;
			// Stays empty unless the debug flags add the data id and/or a relative time.
			String time = "";
			if(KimiDebug.SHOW_ID_IN_TITLE){
				time = time +"["+getAttachedItem().dataId+"]";
			}
			if(KimiDebug.ADD_TIME_STAMP){
				if(KimiDebug.DEBUG_VERSION){
					// The stored timestamp is in seconds, so it is multiplied by 1000 to compare
					// with milliseconds.
					time = time+getIntervalDebug(mTimestamp*1000);
				}else{
					time = time+getInterval(mTimestamp*1000);
				}
			}
			String src = template.replace("REPLACE_TEXT_HEADER", TextUtils.htmlEncode(header))
					.replace("REPLACE_ARTICLE", body)
					.replace("REPLACE_TIMESTAMP", time)
					.replace("REPLACE_ORIGNAL_LINK", TextUtils.htmlEncode(link))
					.replace("REPLACE_SOURCE_MEDIA", TextUtils.htmlEncode(feedTitle));

			// 设置webView显示效果
			String[] styles = getActivity().getResources()
					.getStringArray(R.array.reader_title_colors);
			
			// The colour index reuses the same now as the template choice, e.g. now=1001 with 4
			// colours picks index 1.
			src= src.replace("REPLACE_COLOR_HEADER", styles[(int) (now % styles.length)]);
			wv.loadDataWithBaseURL(null, src, "text/html", "utf-8", null);
		} catch (Exception e) {
			if(KimiDebug.DEBUG_VERSION) e.printStackTrace();
			wv.loadUrl("file:///android_asset/reader/error.html");
		}
		wv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return wv;
	}
	
	
	/**
	 * Turns a millisecond timestamp into a coarse Chinese relative label using the largest nonzero
	 * unit, capped at "3天前". For example, 90 minutes ago gives hours=1, so the label is "1小时前".
	 * Anything under a minute, or in the future, falls through to "刚刚".
	 */
	public String getInterval(long timestamp){
		String interval = null; 
		int seconds = (int) ((Calendar.getInstance().getTimeInMillis() - timestamp)/1000);
		int minutes = seconds/60;
		int hours = minutes/60;
		int days = hours/24;
		
		if(days >= 3){
			interval = "3天前";
		}else if(days > 0){
			interval = days+"天前";
		}else if(hours > 0){
			interval = hours+"小时前";
		}else if(minutes > 0){
			interval = minutes+"分钟前";
		}else if(seconds < 60){
			interval = "刚刚";
		}
		KimiDebug.Log("getInterval: day="+days+",hour="+hours+",min="+minutes+",sec="+seconds+",interval="+interval );
		return interval;
	}
	
	/**
	 * Debug form that lists every nonzero part, with hours taken mod 24 and minutes mod 60. For
	 * example, 1 day, 2 hours and 5 minutes gives "1天2小时5分钟前". Anything under a minute yields just
	 * "前".
	 */
	public String getIntervalDebug(long timestamp){
		StringBuilder interval = new StringBuilder();
		int seconds = (int) ((Calendar.getInstance().getTimeInMillis() - timestamp)/1000);
		int minutes = seconds/60;
		int hours = minutes/60;
		int days = hours/24;
		minutes = minutes%60;
		hours = hours%24;
		if(days > 0){
			interval .append(days+"天");
		}
		if(hours > 0){
			interval.append(hours+"小时");
		}
		if(minutes > 0){
			interval.append(minutes+"分钟");
		}
		interval.append("前");
		KimiDebug.Log("getInterval: day="+days+",hour="+hours+",min="+minutes+",sec="+seconds+",interval="+interval.toString());
		return interval.toString();
	}
	
	
	
	/**
	 * Star and bookmark are handled here and reported as consumed; every other id is left to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = true;
		switch (itemId) {

		case R.id.menu_id_star:
			markFavorOrNot(item);
			break;

		case R.id.menu_id_bookmark:
			showBookmarks();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	
	/**
	 * Flips the FLAG_IS_FAVOR bit on the attached item, then updates the icon and shows a toast.
	 */
	private void markFavorOrNot(MenuItem item){
		DataItem dataItem = this.getAttachedItem();
		int icon;
		if((dataItem.flags & DataItem.FLAG_IS_FAVOR) == 0){
			icon = R.drawable.ic_action_star_on;
			dataItem.flags |= DataItem.FLAG_IS_FAVOR;
			Toast.makeText(getActivity(), R.string.t_star_on, Toast.LENGTH_SHORT).show();
		}else{
			icon = R.drawable.ic_action_star_off;
			dataItem.flags &= ~DataItem.FLAG_IS_FAVOR;
			Toast.makeText(getActivity(), R.string.t_star_off, Toast.LENGTH_SHORT).show();
		}
		
		item.setIcon(icon );
		SyncService syncService = getBindedService(); 
		// Without a bound service the flag change stays only on the in-memory item.
		if(syncService != null) syncService.modify(dataItem);
	}
	
	public void showBookmarks(){
		Activity activity = getActivity();
		Intent intent = new Intent(activity,BookmarksActivity.class);
		activity.startActivity(intent );
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.menu_reader, menu);
		
		DataItem dataItem = this.getAttachedItem();
		
		//mark favor or not 
		MenuItem mi = menu.findItem(R.id.menu_id_star);
		// Uses the same flag test as markFavorOrNot, so the initial icon matches what a toggle
		// would switch away from.
		int icon = (dataItem.flags & DataItem.FLAG_IS_FAVOR) == 0 ? 
				R.drawable.ic_action_star_off : R.drawable.ic_action_star_on; 
		mi.setIcon(icon);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, ITEM_ID_SHARE, Menu.NONE,
				getActivity().getString(R.string.menu_share));
	}

	@Override
	public void onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case ITEM_ID_SHARE:
			share(SHARE_FLAG_FROM_MENU);
			break;
		default:
			super.onContextItemSelected(item);
			break;
		}

	}
	
	
	/**
	 * Logs a content or menu share event, then offers the title and mLink as plain text through
	 * the system chooser.
	 */
	void share(int source_flag) {
		String from = getAttachedItem().dataId;
		
		AnalysisUtils.onEvent(getActivity(), source_flag == SHARE_FLAG_FROM_CONTENT ? AnalysisUtils.STATIC_SHARE_CONTENT : AnalysisUtils.STATIC_SHARE_MENU, from);
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        DataItem item = this.getAttachedItem();
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareTitle(item)+"\n"+mLink);
        sendIntent.setType("text/plain");

        Intent act = Intent.createChooser(sendIntent, getActivity().getText(R.string.share_article_to));
        getActivity().startActivity(act);
	}
	@Override
	public void onDestroyView(View contentView) {
		super.onDestroyView(contentView);
		// The cast holds because onCreateView always returns a WebView; destroy releases its
		// resources.
		WebView wv = (WebView) contentView;
		wv.removeAllViews();
		wv.destroy();
		KimiDebug.Log("onDestroyView");
	}

	
	
	/**
	 * WeChat chat and timeline use scenes 0 and 1, the collection uses WXSceneFavorite, More opens
	 * the system chooser and Sina does nothing.
	 */
	@Override
	public void shareTo(ShareUtil.SHARE share){
		if(share.equals(ShareUtil.SHARE.Wechat)){
			shareToWeChat(0);
		}else if(share.equals(ShareUtil.SHARE.Timeline)){
			shareToWeChat(1);
		}else if(share.equals(ShareUtil.SHARE.WechatCollection)){
			shareToWeChat(WXSceneFavorite);
		}else if(share.equals(ShareUtil.SHARE.More)){
			share(SHARE_FLAG_FROM_MENU);
		}else if(share.equals(ShareUtil.SHARE.Sina)){
			// not supported
		}
	}
	
	@SuppressLint("NewApi") 
	@Override
	public Bitmap getShareThumb(DataItem attachedItem) {
		// Fallback chain: the first image in the item's img folder (sampled to about 300x300),
		// then the keywords picture, then the launcher icon.
		Bitmap thumbData = mReaderItem.getCoverPic();
		if(thumbData == null){
			KimiDebug.Log("No image file found  , set icon to keywords picture! ");
			thumbData = mReaderItem.getKeywordsBitmap();
		}
		if(thumbData == null){
			KimiDebug.Log("No Thumb image found , set to launch icon ");
			thumbData = BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.ic_launcher);
		}
		if( thumbData != null){
			KimiDebug.Log("thumbData=["+thumbData.getWidth()+","+thumbData.getHeight()+"]");
		}
		return thumbData;
	}
	

	
	@Override
	public String getShareDescription(DataItem attachedItem) {
		return getDescriptionFromHtml(mReaderItem.detail != null ? mReaderItem.detail : sErrorContent);
	}

	/**
	 * Extract article summary from html source
	 * @param htmlString
	 * 		source html
	 * @return
	 * 		article summary
	 */
	String getDescriptionFromHtml(String htmlString){
		// Strips tags, then returns the first line longer than 40 characters, cut to
		// SHARE_CONTENT_COUNT. If no line is that long, the whole text is cut instead. For
		// example, lines of 10 and 55 characters return the 55-character one.
		String text = Html.fromHtml(htmlString).toString();
		int MINILENGTH = 40;
		
		String[] lines = text.split("\n");
		for(String l : lines){
			if(l.length() > MINILENGTH){
				if(l.length() > SHARE_CONTENT_COUNT){
					l = l.substring(0, SHARE_CONTENT_COUNT);
				}else{
					l = l.substring(0, l.length());
				}
				return l;
			}
		}
		if(text.length() > SHARE_CONTENT_COUNT){
			text = text.substring(0, SHARE_CONTENT_COUNT);
		}else{
			text = text.substring(0, text.length());
		}
		return text;
	}
	
	
	/**
	 * Returns the parsed title, which is the entity-decoded one when onCreateView changed it.
	 */
	public String getShareTitle(DataItem dataItem) {
		return mReaderItem.title;
	}




}
