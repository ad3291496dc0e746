/*
 * Base class for a content page that shows one DataItem inside an Activity. The host drives it
 * through the ...Package methods, and each one clears mSuperCalled, runs the overridable hook,
 * then throws SuperNotCalledException if the override skipped super. onSwitchToThis, onResume,
 * onPause and onSwitchToOther measure how long the user stayed on the item. onSwitchToOther then
 * reports that time and the like flags to the bound SyncService. Subclasses supply the view, plus
 * the share title, description and thumbnail that shareToWeChat uses.
 */
package com.evtator.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evtator.global.KimiActivity;
import com.evtator.service.BrowseLog;
import com.evtator.service.SyncService;
import com.evtator.share.ShareUtil;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.KimiDebug;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

public abstract class Plugin {
	
	private static final String TAG = "Plugin";

	private View mCreatedView;

	private boolean mSuperCalled;
	
	private boolean mOnPauseOnceCalled;
	
	private DataItem mAttachedItem;

	private Activity mActivity;

	/**
	 * Set by PluginManager.findPlugin; isDisabled reads it, so that must happen first.
	 */
	PluginEntry mPluginEntry;

	/**
	 * 第一次参观plugin的时间。
	 */
	private long mDisplayTime;
	
	/**
	 * 最后一次获取到焦点的时间
	 */
	private long mLastResumeTime;
	/**
	 * plugin被创建的时间
	 */
	private long mCreatedTime;
	
	/**
	 * plugin被隐藏的时间
	 */
	private long mHiddenTime;

	/**
	 * 总共停留的时间。
	 */
	private long mStayedTime;

	private IWXAPI api;
	
	public void onAttachActivity(Activity activity) {
		mActivity = activity;
	}

	public void onAttacheDataItem(DataItem data) {
		mAttachedItem = data;
	}

	public boolean isDisabled() {
		return mPluginEntry.disabled;
	}

	protected void onCreate() {
		mSuperCalled = true;
	}

	public void onCreatePackage() {
		mSuperCalled = false;
		onCreate();
		checkSuperCalled();
	}

	/**
	 * onCreateView must not return null. Creation also starts the display clock through
	 * onSwitchToThis.
	 */
	public View onCreateViewPackage(LayoutInflater inflater, ViewGroup container, String body) {
		mCreatedView = onCreateView(inflater, container, body);
		if (mCreatedView == null) {
			throw new NullPointerException("onCreateView returns null");
		}
		mCreatedTime = System.currentTimeMillis();
		onSwitchToThis();
		return mCreatedView;
	}
	
	public abstract void shareTo(ShareUtil.SHARE share);

	public Activity getActivity() {
		return mActivity;
	}

	public DataItem getAttachedItem() {
		return mAttachedItem;
	}

	/**
	 * Returns null, after logging, when the activity is not a KimiActivity, so callers must check.
	 */
	public SyncService getBindedService() {
		if (mActivity instanceof KimiActivity) {
			KimiActivity act = (KimiActivity) mActivity;
			return act.getService();
		}
		KimiDebug.ERROR("Error in getBindedService : the attached activity of this plugin is not KimiActivity");
		return null;
	}

	private void checkSuperCalled() {
		if (mSuperCalled == false) {
			throw new SuperNotCalledException("super.onXXX() not called in "
					+ getClass().getName());
		}
	}

	/**
	 * The hook runs only after onPause has run at least once, so the first resume after creation
	 * is skipped.
	 */
	public void onResumePackage() {
		if (mOnPauseOnceCalled) {
			mSuperCalled = false;
			onResume();
			checkSuperCalled();
		}
	}

	protected void onResume() {
		mSuperCalled = true;
		mLastResumeTime = System.currentTimeMillis();
	}

	public void onPausePackage() {
		mSuperCalled = false;
		onPause();
		checkSuperCalled();
	}

	/**
	 * Adds the time since the later of the last resume and the display start. Example: shown at
	 * 1000 and paused at 4000 adds 3000; resumed at 10000 and paused at 12000 adds 2000.
	 */
	protected void onPause() {
		mSuperCalled = true;
		mOnPauseOnceCalled = true;
		long stayed = System.currentTimeMillis();
		if (mLastResumeTime > mDisplayTime) {
			mStayedTime += (stayed - mLastResumeTime);
		} else {
			mStayedTime += (stayed - mDisplayTime);
		}
	}

	public abstract View onCreateView(LayoutInflater inflater,
			ViewGroup container, String body);

	public void onDestroyViewPackage() {
		KimiDebug.Log("plugin ,onDestroyViewPackage");
		mSuperCalled = false;
		onDestroyView(mCreatedView);
		checkSuperCalled();
	}

	protected void onDestroyView(View view) {
		KimiDebug.Log("plugin ,onDestroyView");
		mSuperCalled = true;
	}

	public void onSwitchToThis() {
		mDisplayTime = System.currentTimeMillis();
	}

	/**
	 * Ends timing for this view. It needs an attached item and reports only when a SyncService is
	 * bound.
	 */
	public void onSwitchToOther() {
		mHiddenTime = System.currentTimeMillis();
		// 如果onPause没有被调用，那么mStayedTime时间为切换到这个plugin到销毁的时间。
		// 如果onPause被调用，那么mStayedTime时间为用户只阅读这个plugin具体内容的时间。
		if (!mOnPauseOnceCalled) {
			// Never paused: the whole span since display replaces any earlier total.
			mStayedTime = mHiddenTime - mDisplayTime;
		} else {
			// The time since the later of the last resume and the switch to this plugin.
			mStayedTime += mHiddenTime - Math.max(mLastResumeTime, mDisplayTime);
		}
		KimiDebug.Log(getAttachedItem().dataId + ":total survived "
				+ (mHiddenTime - mCreatedTime) + " ms, user stayed for "
				+ mStayedTime + " ms");
		// Drops totals under 100 ms. Also drops totals above half the current epoch milliseconds,
		// which arise when a start time is still 0.
		if (mStayedTime < 100 || mStayedTime > System.currentTimeMillis() / 2) {
			mStayedTime = 0;
		}

		DataItem item = getAttachedItem();
		SyncService service = getBindedService();
		if (service != null) {
			service.onDestroyItem(item);
			BrowseLog log = new BrowseLog();
			log.dataId = item.dataId;
			// 从毫秒变为秒
			log.stayed = mStayedTime / 1000;
			log.timestamp = mDisplayTime / 1000;
			// Dislike wins over like; with neither flag set, like keeps its default.
			if ((getAttachedItem().flags & DataItem.FLAG_DISLIKE) > 0) {
				log.like = -1;
			} else if ((getAttachedItem().flags & DataItem.FLAG_LIKE) > 0) {
				log.like = 1;
			}
			service.sendLog(log);
		}
	}

	public boolean onNextButtonClick() {
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {

	}

	public void onContextItemSelected(MenuItem menuItem) {}
	
	public static class SuperNotCalledException extends RuntimeException {
		private static final long serialVersionUID = -4430131621584203077L;

		public SuperNotCalledException(String msg) {
			super(msg);
		}

		public SuperNotCalledException(Throwable e) {
			super(e);
		}
	}

	/**
	 * Creates and registers a new API object on every call, bound to the attached activity.
	 */
	void initWechatAPI(){
		api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
		boolean result = api.registerApp("YOUR_WECHAT_APP_ID");
		KimiDebug.Log("registerApp:"+result);
	}

	/**
	 * scene is passed through unchanged as the WeChat target. The thumbnail from getShareThumb is
	 * scaled to 150x150 and then recycled, so it must not be reused afterwards.
	 */
	protected void shareToWeChat(int scene) {
		initWechatAPI();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getShareWebLink(getAttachedItem().dataId,ContextUtils.getUdid(getActivity()));
		KimiDebug.Log("webpage.webpageUrl="+webpage.webpageUrl);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getShareTitle(getAttachedItem());
		KimiDebug.Log("msg.title="+msg.title);
		msg.description = getShareDescription(getAttachedItem());
		KimiDebug.Log("msg.description="+msg.description);
		Bitmap thumb = getShareThumb(getAttachedItem());
		if(thumb!=null){
			int thumbSize = 150;
			Bitmap b = Bitmap.createScaledBitmap(thumb, thumbSize, thumbSize, true);
			msg.thumbData = Util.bmpToByteArray(b, true);
			thumb.recycle();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction(getAttachedItem().type);
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}
	
	/**
	 * Example: type "news" at millisecond 1700 gives "news1700"; a null type gives the
	 * milliseconds alone.
	 */
	protected static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Builds the item's reader link, with udid as the from_uid parameter.
	 */
	protected static String getShareWebLink(String dataId,String udid){
		return "http://reader.example/reader/view/"+dataId+"?from_uid="+udid;
	}
	
	protected abstract Bitmap getShareThumb(DataItem item);

	protected abstract String getShareDescription(DataItem item);

	protected static final int SHARE_CONTENT_COUNT = 80;

	protected abstract String getShareTitle(DataItem item);
	
	/**
	 * 微信：收藏
	 */
	protected final static int WXSceneFavorite = 2;
	
}
