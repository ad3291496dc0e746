/*
 * Android service that keeps a queue of content ids and their items in memory, moves through it
 * for paging, trims old entries and schedules server syncs. onCreate reads limits from shared
 * preferences, starts two handler threads, loads the ids from preferences and the item rows from
 * SQLite under SYNC_LIST, and registers for media-mounted broadcasts. prev and next walk the id
 * list under the same lock, skip ids held in a short history and purge ids whose files fail to
 * load. onStartCommand reacts to foreground, background, network and alarm actions by syncing and
 * rearming a repeating alarm. Where both locks are held, SYNC_LIST is taken before SYNC_SQLITE.
 */
package com.evtator.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evtator.database.DatabaseHelper;
import com.evtator.lib.request.RequestExecutor;
import com.evtator.lib.request.ServerError;
import com.evtator.plugin.DataItem;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.IdList;
import com.evtator.utils.ItemList;
import com.evtator.utils.KimiDebug;
import com.evtator.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class SyncService extends Service {

	static final String TAG = "SyncService";
	// broadcasts
	public final static String ACTION_APP_FOREGROUND = "kimi.app.foreground";
	public final static String ACTION_APP_BACKGROUND = "kimi.app.background";
	public final static String ACTION_NETWORK_CONNECTED = "kimi.network.connected";
	/**
	 * The alarm armed in onStartCommand targets SyncReceiver with its own action string, not any
	 * of these.
	 */
	public final static String ACTION_ALARM_SYNC = "kimi.data.sync";

	// SharedPreference Fields
	public final static String PREFS_KIMI_SP = "kimi_sp";
	public final static String PREFS_LAST_SYNC_TIME = "last_sync_time";
	public final static String PREFS_LAST_CHECK_CONFIG = "last_check_app_config";
	public final static String PREFS_MAX_ITEM = "max_items_in_file";
	public final static String PREFS_MAX_PICS = "max_pics_in_file";
	/**
	 * Read by hasEnoughItems with default 0 and never written in this class, so with no stored
	 * value next syncs only when getRightItemCount is zero or less.
	 */
	public final static String PREFS_STOCKS_CRITICAL_LEFT = "stocks_critical_left";
	/**
	 * Intervals are stored in milliseconds; requestAppConfig converts the server's seconds before
	 * saving them.
	 */
	public final static String PREFS_INTERVAL_BACK = "interval_back";
	public final static String PREFS_INTERVAL_FORE = "interval_fore";
	/**
	 * Stored in milliseconds from an hour count sent by the server; this class only writes it.
	 */
	public final static String PREFS_VERSION_NO_DISTURB = "version_no_disturb";
	public final static String PREFS_CHECK_UPDATE_INTERVAL = "check_update_interval";
	/**
	 * Ids joined by SPLIT_ID_STR; loadIdListIntoMemory splits on it and skips empty pieces.
	 */
	public final static String PREFS_ID_LIST = "id_list";
	public final static String PREFS_CURRENT_VISIT_ID = "current_visit_id";
	public final static String PREFS_LAST_VISIT_ID = "last_visit_id";
	/**
	 * removeDirty returns without deleting when getDeletableCount is below this.
	 */
	static final int MINIMUM_LEFT_WHEN_NOTIFIED = 10;

	static final String SPLIT_ID_STR = "_";
	/**
	 * Shared with the non-UI and item threads; prev, next, cleanData, modify and removeDirty touch
	 * them under SYNC_LIST, while the setters swap them without any lock.
	 */
	private ItemList mItemList = new ItemList();
	private IdList mIdList = new IdList();

	public ItemList getItemList() {
		return mItemList;
	}

	public void setItemList(ItemList mItemList) {
		this.mItemList = mItemList;
	}

	public IdList getIdList() {
		return mIdList;
	}

	public void setIdList(IdList mIdList) {
		this.mIdList = mIdList;
	}

	/**
	 * SYNC_LIST guards the two in-memory lists; SYNC_SQLITE wraps the database writes in modify
	 * and removeDirty.
	 */
	static final Object SYNC_LIST = new Object();
	static final Object SYNC_SQLITE = new Object();
	/**
	 * Defaults used when preferences hold no value; requestAppConfig replaces the stored values
	 * only with positive ones from the server.
	 */
	private static final int DEFAULT_MAX_ITEMS_COUNT_IN_FILE = 1000;
	private static final int DEFAULT_MAX_PICS_COUNT = 1500;
	private static final long CHECK_APP_CONFIG_INTERVAL = 7200 * 1000l;// 每两小时更新一次
	private static final long DEFAULT_INTERVAL_BACKGROUND = 12 * 3600 * 1000l; // 后台12个小时更新一次
	private static final long DEFAULT_INTERVAL_FOREGROUND = 10 * 60 * 1000l;// 前台10分钟更新一次

	DatabaseHelper mDatabaseHelper;
	PowerManager mPowerManager;
	/**
	 * These four are read once in initField, so values saved later by requestAppConfig take effect
	 * only after the service is created again.
	 */
	int mMaxItemsInFile;
	private int mMaxPicsInFile;
	long mBackgroundUpdateInterval;
	long mForegroundUpdateInterval;
	File mFavoriteFolder;
	private FileHelper mFavoriteFileHelper;
	private ServerDataSyncer mDataSyncer;
	private FileCleaner mFileCleaner;
	private ItemsProcessHandler mItemsProcessHandler;

	private FileHelper mFileHelper;
	private LogsSyncer mLogsSyncHelper;

	boolean mAppForeground;
	private SharedPreferences mPrefs;
	private Handler mNonUiHandler;
	/**
	 * Recently returned ids, at most 7: prev adds at the front and trims the back, next does the
	 * reverse, giving a window around the current position. setSyncCallback clears it.
	 */
	LinkedList<String> historyList = new LinkedList<String>();// 后退保存的数据
	/**
	 * Posted by onDestroyItem with a one-second delay, so removeDirty runs on the non-UI thread.
	 */
	Runnable deleteRunnable = new Runnable() {

		@Override
		public void run() {
			removeDirty();
		}
	};

	private BroadcastReceiver mSdcardReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		KimiDebug.Log("service lifecycle , onCreate");
		// initField must come first: it sets mPrefs, mDatabaseHelper and the helpers that the
		// loads, the receiver and the log syncer below use.
		initField();
		// Also queues requestAppConfig on the non-UI thread, so its network call does not hold up
		// onCreate.
		initHandle();
		// Ids load before items because the item loader can fall back to building items from the
		// ids when the database yields none.
		synchronized (SYNC_LIST) {
			loadIdListIntoMemory(mIdList);
			loadDataListIntoMemory(mItemList);
		}
		registerReceivers();
		mLogsSyncHelper.launch();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mLocalBinder;
	}

	@Override
	public void onDestroy() {
		KimiDebug.Log("service lifecycle , onDestroy");
		if (mSyncCallback != null) {
			Log.w(TAG, "going to destroy, but mSyncCallback is still there");
		}
		unregisterReceivers();
		super.onDestroy();
	}

	private void initField() {
		// The service and its preferences are published through SyncServiceAgent before anything
		// else is built.
		SyncServiceAgent.setSyncService(this);
		mPrefs = getSharedPreferences(PREFS_KIMI_SP, MODE_PRIVATE);
		mDatabaseHelper = new DatabaseHelper(this);
		SyncServiceAgent.setSharedPreferences(mPrefs);
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mMaxItemsInFile = mPrefs.getInt(PREFS_MAX_ITEM,
				DEFAULT_MAX_ITEMS_COUNT_IN_FILE);
		mMaxPicsInFile = mPrefs.getInt(PREFS_MAX_PICS, DEFAULT_MAX_PICS_COUNT);
		mBackgroundUpdateInterval = mPrefs.getLong(PREFS_INTERVAL_BACK,
				DEFAULT_INTERVAL_BACKGROUND);
		mForegroundUpdateInterval = mPrefs.getLong(PREFS_INTERVAL_FORE,
				DEFAULT_INTERVAL_FOREGROUND);
		// Separate helpers map an id to its folder in the item store and in the favourite store;
		// copyFileToFavoriteFolder copies between them.
		mFileHelper = FileHelper.getItemFileHelper();
		mFavoriteFileHelper = FileHelper.getFavoriteFileHelper();
		mFileCleaner = new FileCleaner();
		mDataSyncer = new ServerDataSyncer();
		mLogsSyncHelper = new LogsSyncer(this);
	}

	/**
	 * Starts two looper threads: one owned by ItemsProcessHandler for item processing, and a plain
	 * handler for background work such as requestAppConfig and removeDirty. Both handlers are
	 * published through SyncServiceAgent.
	 */
	private void initHandle() {
		HandlerThread ht = new HandlerThread("items_process_thread");
		ht.start();
		mItemsProcessHandler = new ItemsProcessHandler(this, ht.getLooper());
		SyncServiceAgent.setItemsProcessHandler(mItemsProcessHandler);
		ht = new HandlerThread("service_non_ui_thread");
		ht.start();
		mNonUiHandler = new Handler(ht.getLooper());
		SyncServiceAgent.setNonUiHandler(mNonUiHandler);
		mNonUiHandler.post(new Runnable() {

			@Override
			public void run() {
				requestAppConfig();
			}
		});
	}

	private AlarmManager mAlarmManager;
	Handler mUiHandler = new Handler(Looper.getMainLooper());

	// Local binder implementation
	private ServiceBinder mLocalBinder = new ServiceBinder(this);

	/**
	 * Adds the stored ids to idList, then restores the current and last-visit ids from their own
	 * keys.
	 */
	private void loadIdListIntoMemory(IdList idList) {
		long now = 0l;
		if (KimiDebug.DEBUG_VERSION)
			now = System.currentTimeMillis();
		String str = mPrefs.getString(PREFS_ID_LIST, null);
		KimiDebug.Log("id list : " + str);
		if (str != null) {
			// String.split drops trailing empty pieces but keeps inner and leading ones: "_a__b_"
			// gives "", "a", "", "b", of which only a and b are added.
			String before[] = str.split(SPLIT_ID_STR);

			if (before != null) {
				for (String id : before) {
					if (!TextUtils.isEmpty(id)) {
						idList.add(id);
					}
				}
			}
		}

		getIdList().setCurrentId(mPrefs.getString(PREFS_CURRENT_VISIT_ID, null));
		getIdList().setLastVisitId(mPrefs.getString(PREFS_LAST_VISIT_ID, null));
		if (KimiDebug.DEBUG_VERSION) {
			KimiDebug.Log(getIdList().size() + " items load" + ",CurrentIndex="
					+ getIdList().getCurrentIndex() + ",last index ="
					+ getIdList().getLastVisitIndex());
			if (getIdList().size() == 0
					&& KimiDebug.READ_FROM_FILE_IF_LIST_IS_NULL) {
				// This debug-only fallback sets the current id to at most the 200th entry and the
				// last-visit id to the one after it, or to the current one when it is the last.
				mIdList = FileCleaner.getIdlistFromFile();
				// For 350 ids currIndex is 199 and the last-visit id sits at 200; for 3 ids both
				// point at index 2; for none currIndex is -1 and nothing is set.
				int currIndex = getIdList().size() > 200 ? 199 : getIdList()
						.size() - 1;
				if (currIndex >= 0) {
					getIdList().setCurrentId(getIdList().get(currIndex));
					getIdList().setLastVisitId(getIdList().get(Math.min(currIndex + 1, getIdList().size() - 1)));
				}
				KimiDebug.Log("we get from file : mIdList=" + getIdList());
			}
			long after = System.currentTimeMillis();
			Log.i(TAG, "last mCurrentIndex=" + getIdList().getCurrentIndex()
					+ ", last mNextIndex=" + getIdList().getLastVisitIndex());
			Log.i(TAG, "cost " + (after - now) + " ms to load "+getIdList().size()+" ids into memory");
		}

	}

	/**
	 * Rows come newest _id first and are appended, so the head of mItemList holds the newest row.
	 * A SQLiteException is printed and keeps any items already added. Items go through
	 * getItemList(); the parameter only feeds the count in the log, which matches because onCreate
	 * passes mItemList.
	 */
	private void loadDataListIntoMemory(LinkedList<DataItem> list) {
		KimiDebug.startTimer();
		Cursor cursor = null;
		try {

			cursor = mDatabaseHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM kimi_data ORDER BY _id DESC", null);
			if (cursor != null) {
				int dataIdIdx = cursor
						.getColumnIndex("_k_id");
				int typeIdx = cursor
						.getColumnIndex("_k_type");
				int flagsIdx = cursor
						.getColumnIndex("_k_flags");

				while (cursor.moveToNext()) {
					DataItem item = new DataItem();
					item.dataId = cursor.getString(dataIdIdx);
					item.type = cursor.getString(typeIdx);
					item.flags = cursor.getInt(flagsIdx);
					getItemList().add(item);
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// When enabled and nothing was loaded, each id gets an item with flags 0, typed SYSTEM if
		// it starts with SYS and READER otherwise, and is also inserted into kimi_data so the next
		// load finds it.
		if (KimiDebug.READ_FROM_FILE_IF_LIST_IS_NULL
				&& getItemList().size() == 0) {
			for (int i = 0; i < getIdList().size(); i++) {
				String dataId = getIdList().get(i);
				DataItem item = new DataItem();
				item.dataId = dataId;
				if (dataId.startsWith("RD")) {
					item.type = "READER";
				} else if (dataId.startsWith("SYS")) {
					item.type = "SYSTEM";
				} else {
					item.type = "READER";
				}
				item.flags = 0;
				getItemList().add(item);
				mDatabaseHelper.add("kimi_data", item);
			}
		}
		KimiDebug.printRunTime("load [" + list.size() + "] items into memory");
	}

	/**
	 * Runs on the non-UI thread. Fetches only when no check time is stored or
	 * CHECK_APP_CONFIG_INTERVAL has passed: a check 3 hours ago passes, 1 hour ago does not. A
	 * ServerError returns before the time is saved, so the next call retries; on success the time
	 * is saved before the result is read, even when it is null.
	 */
	private void requestAppConfig() {

		long last = mPrefs.getLong(PREFS_LAST_CHECK_CONFIG, -1);
		if (last == -1
				|| System.currentTimeMillis() - last >= CHECK_APP_CONFIG_INTERVAL) {
			// An unreachable server leaves the check time unchanged, so the next call tries again.
			if (ContextUtils.isServerReachable(this)) {
				Object object = RequestExecutor.makeBlockRequest(
						"GET", "app/config", null, 0,
						AppConfig.AppConfigWrapper.class, -1);
				if (object instanceof ServerError) {
					KimiDebug.ERROR(object.toString());
					return;
				}
				mPrefs.edit()
						.putLong(PREFS_LAST_CHECK_CONFIG,
								System.currentTimeMillis()).commit();
				AppConfig.AppConfigWrapper wrapper = (AppConfig.AppConfigWrapper) object;

				AppConfig config = wrapper.result;
				if (config != null) {
					SharedPreferences.Editor editor = mPrefs.edit();
					// Each value is written only when positive, so zero or negative fields keep
					// the earlier stored value or the default.
					int maxItems = config.max_cache_content_count;
					if (maxItems > 0) {
						editor.putInt(PREFS_MAX_ITEM, maxItems);
					}
					int maxPics = config.max_cache_img_count;
					if (maxPics > 0) {
						editor.putInt(PREFS_MAX_PICS, maxPics);
					}
					// Update durations arrive in seconds and the two version settings in hours:
					// background_update_duration 600 becomes 600,000 ms,
					// new_version_repeat_duration 24 becomes 86,400,000 ms.
					long backInter = config.background_update_duration * SECOND;
					if (backInter > 0) {
						editor.putLong(PREFS_INTERVAL_BACK, backInter);
					}

					long foreInter = config.foreground_update_duration * SECOND;
					if (foreInter > 0) {
						editor.putLong(PREFS_INTERVAL_FORE, foreInter);
					}
					long versionNoDisturb = config.new_version_repeat_duration * HOUR;
					if (versionNoDisturb > 0) {
						editor.putLong(PREFS_VERSION_NO_DISTURB,
								versionNoDisturb);
					}
					long checkUpdateInterval = config.min_check_version_duration * HOUR;
					if (checkUpdateInterval > 0) {
						editor.putLong(PREFS_CHECK_UPDATE_INTERVAL,
								checkUpdateInterval);
					}
					editor.commit();
				}
			}

		}

	}

	private void registerReceivers() {

		// A mounted card restarts image processing through ItemsProcessHandler.
		mSdcardReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
					mItemsProcessHandler
							.beginProcess("process images...sdcard available");
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Android sends it with the card's file: URI, which a filter without a scheme never matches.
		filter.addDataScheme("file");
		registerReceiver(mSdcardReceiver, filter);
	}

	private void unregisterReceivers() {
		unregisterReceiver(mSdcardReceiver);
	}

	/**
	 * Each post queues another run after one second; removeDirty rechecks the deletable count when
	 * it actually runs.
	 */
	void postNonUiRunnable(Runnable r) {
		mNonUiHandler.postDelayed(r, 1 * SECOND);
	}

	SyncCallback mSyncCallback;

	/**
	 * The callback fires at once. Pass null to clear it; onDestroy warns if it is still set. A new
	 * callback brings a new gallery, so the ids of the old one are forgotten.
	 */
	public void setSyncCallback(SyncCallback cb) {
		mSyncCallback = cb;
		historyList.clear();
		if (mSyncCallback != null) {
			mSyncCallback.onReadFromLocalCache();

		}
	}

	/**
	 * Walks backward through getPrevId(offset), loading each target item from its file. A failed
	 * load purges the id through cleanData and tries again at the same offset; an id already in
	 * historyList raises offset by one. The loop ends on a fresh item, at offset 6, or once i
	 * reaches offset + 5, so after at most 11 tries; when a limit ends it, the item from the last
	 * try is returned, null if that load failed.
	 */
	public DataItem prev() {
		KimiDebug.Log("prev...");
		DataItem item = null;
		int offset = 0;
		int i = 0;
		synchronized (SYNC_LIST) {

			// retry a few times, skipping ids that are already in the history
			for (;; i++) {
				int size = getIdList().size();
				KimiDebug.Log(size + " ids & " + getItemList().size()
						+ " items in memory");

				// Size is read again each pass because cleanData may just have removed the last
				// id.
				if (size == 0) {
					// No more data to show, let's sync now.
					// 立即同步
					mDataSyncer.sync(ServerDataSyncer.FLAG_CHECK_SYNC_INTERVAL);
					return null;
				}
				String targetId = getIdList().getPrevId(offset);
				KimiDebug.Log("******************target item id=" + targetId
						+ "******************");

				if (targetId == null) {
					KimiDebug.Log("get null id from id list ,return null");
					// no data to show
					return null;
				}

				item = mItemList.loadItemFromFileById(targetId);
				if (item == null) {
					KimiDebug
							.ERROR("target item id = "
									+ targetId
									+ ", but get null from File ,may be it's deleted!");
					// The id leaves both lists, so retrying with the same offset asks IdList again
					// without it.
					cleanData(targetId);
				} else {
					if (historyList.contains(item.dataId)) {
						KimiDebug.Log(item.dataId + " already exsit! historyList="
								+ historyList);
						offset++;
					} else {
						break;// 跳出循环直到不是重复数据
					}
				}

				if (offset >= 6 || i >= offset + 5) {
					break;
				}
			}

		}
		// Outside SYNC_LIST: the result goes to the front and past 7 entries the back one is
		// dropped.
		if (item != null) {
			historyList.addFirst(item.dataId);
			if (historyList.size() > 7) {
				historyList.removeLast();
			}
			KimiDebug.Log("return prev = " + item.dataId);
		}

		return item;
	}

	/**
	 * Same retry limits as prev, but forward through getNextId. When sync is true and
	 * hasEnoughItems reports low stock, a sync with flags 0 is requested first, outside the lock.
	 * A null id does not return here: it uses up a try without changing offset, and any item from
	 * an earlier try stays in item.
	 */
	public DataItem next(boolean sync) {
		KimiDebug.Log("next...need sync=" + sync);

		int offset = 0;
		DataItem item = null;

		int i = 0;
		if (sync) {
			if (!hasEnoughItems()) {
				mDataSyncer.sync(0);
			}
		}
		synchronized (SYNC_LIST) {
			// retry a few times, skipping ids that are already in the history
			for (;; i++) {
				int size = getIdList().size();
				KimiDebug.Log(size + " ids & " + getItemList().size()
						+ " items in memory");

				if (size == 0) {
					// No more data to show, let's sync now.
					// 立即同步
					mDataSyncer.sync(ServerDataSyncer.FLAG_CHECK_SYNC_INTERVAL);
					return null;
				}
				String targetId = getIdList().getNextId(offset);
				KimiDebug.Log("******************target item id=" + targetId
						+ "******************");

				if (targetId != null) {
					item = mItemList.loadItemFromFileById(targetId);
					if (item == null) {
						KimiDebug
								.ERROR("target item id = "
										+ targetId
										+ ", but get null from File ,may be it's deleted!");
						cleanData(targetId);

					} else {
						if (historyList.contains(item.dataId)) {
							KimiDebug.Log(item.dataId + " already exsit! historyList="
									+ historyList);
							offset++;
						} else {
							break;// 跳出循环直到不是重复数据
						}

					}
				}

				if (offset >= 6 || i >= offset + 5) {
					break;
				}
			}
		}
		// Mirror of prev: the result goes to the back and past 7 entries the front one is dropped.
		if (item != null) {
			historyList.addLast(item.dataId);
			if (historyList.size() > 7) {
				historyList.removeFirst();
			}
			KimiDebug.Log("return next = " + item.dataId);
		}

		return item;

	}

	/**
	 * 清除某项
	 * 
	 * @param id
	 *            : data id
	 */
	private void cleanData(String id) {
		// Java monitors are reentrant, so prev and next can call this while holding SYNC_LIST. It
		// leaves the SQLite row alone and does not call mFileCleaner.launch, which removeDirty
		// does after queuing.
		synchronized (SYNC_LIST) {
			getItemList().remove(getItemList().findItem(id));
			getIdList().remove(id);
			mFileCleaner.add(id);
		}
	}

	/**
	 * 判断item是否足够多
	 */
	private boolean hasEnoughItems() {
		// True when getRightItemCount exceeds the stored critical value: critical 5 with 5 left
		// returns false and next syncs. next calls this without SYNC_LIST.
		int critical = mPrefs.getInt(PREFS_STOCKS_CRITICAL_LEFT, 0);
		int currLeft = getIdList().getRightItemCount();

		KimiDebug.Log("critical=" + critical + ", currLeft=" + currLeft);

		return currLeft > critical;

	}

	/**
	 * some item has been destroyed ... we can try to delete head
	 * 
	 * @param item
	 */
	public void onDestroyItem(DataItem item) {

		// Posts removeDirty only when more than 20 ids are deletable; removeDirty then requires at
		// least MINIMUM_LEFT_WHEN_NOTIFIED when it runs.
		KimiDebug.Log("onDestroyItem," + "getDeletableCount="
				+ getIdList().getDeletableCount());
		if (getIdList().getDeletableCount() > 20) {
			postNonUiRunnable(deleteRunnable);
		}

	}

	/**
	 * modify item in memory, whose clones later pages show, and in sqlite
	 * 
	 * @param item
	 */
	public void modify(DataItem item) {
		// Only flags are copied into the kept item, then the item passed in is written to
		// kimi_data; an item absent from memory is still written. The two locks are taken one
		// after the other, not nested.
		synchronized (SYNC_LIST) {
			DataItem kept = getItemList().findItem(item.dataId);
			if (kept != null) {
				kept.flags = item.flags;
			}
		}
		synchronized (SYNC_SQLITE) {
			try {
				KimiDebug.Log("modify item " + item.dataId + ",flag="
						+ item.flags);
				mDatabaseHelper.modify("kimi_data", item);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the first getDeletableCount ids. Ids with no in-memory item only leave the id list;
	 * favourites leave both lists but keep their row and files; the rest lose their row, are
	 * queued for file deletion and leave both lists. FileCleaner is then launched and the id list
	 * persisted, all while SYNC_LIST is held.
	 */
	private void removeDirty() {
		synchronized (SYNC_LIST) {

			int size = getIdList().size();
			int headCount = getIdList().getDeletableCount();
			if (headCount < MINIMUM_LEFT_WHEN_NOTIFIED) {
				KimiDebug
						.Log("exit deleting because rest too few items rest!");
				return;
			}
			// removed ids
			KimiDebug.Log("deleting head count=" + headCount + ", size=" + size);

			HashMap<String, DataItem> deleteMap = new HashMap<String, DataItem>();
			// A copy of the head, since favourites leave the id list while it is walked.
			for (String dataId : new ArrayList<String>(getIdList().subList(0, headCount))) {
				DataItem item = getItemList().findItem(dataId);
				if (item == null) {
					// A null value marks an id with no item, so the loop below removes only the
					// id.
					deleteMap.put(dataId, item);
					continue;
				}
				if (mDatabaseHelper.isItemFavorite(dataId)) {
					KimiDebug.Log("This item is favorite:" + item.dataId);
					getIdList().remove(dataId);
					getItemList().remove(item);
				} else {
					deleteMap.put(dataId, item);
				}

			}

			// HashMap order is unspecified, so deletion does not follow list order.
			Set<String> keys = deleteMap.keySet();

			KimiDebug.Log("deleting targets=" + keys.toString());
			for (String id : keys) {
				getIdList().remove(id);
				DataItem dit = deleteMap.get(id);

				if (dit != null) {

					getItemList().remove(dit);

					// A failed row delete is printed and the item is still queued for file
					// deletion below.
					synchronized (SYNC_SQLITE) {
						try {

							mDatabaseHelper.deleteById(
									"kimi_data", dit.dataId);

							KimiDebug.Log("deleteDataItem, id=" + dit.dataId);
						} catch (SQLiteException e) {
							e.printStackTrace();
						}
					}

					mFileCleaner.add(dit.dataId);
				}

			}
			mFileCleaner.launch();
			mDataSyncer.persistIdListBlock();
		}
	}

	/**
	 * Queues the log, queues it again as a like when like is nonzero, then calls launch.
	 */
	public void sendLog(BrowseLog log) {
		mLogsSyncHelper.add(log);
		if (log.like != 0) {
			mLogsSyncHelper.addLike(log);
		}
		mLogsSyncHelper.launch();
	}

	/**
	 * Foreground syncs and rearms the repeating alarm at the foreground interval; background saves
	 * the id list and rearms at the background interval. Both build an equal PendingIntent
	 * (request code 0, same target and action), so cancel removes whichever alarm was set before.
	 * START_NOT_STICKY keeps the system from recreating a killed service without a pending start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			KimiDebug.Log("onStartCommand, action=" + action);
			if (ACTION_APP_FOREGROUND.equals(action)) {
				mAppForeground = true;
				mDataSyncer.sync(ServerDataSyncer.FLAG_CHECK_SYNC_INTERVAL);
				Intent aintent = new Intent(this, SyncReceiver.class);
				aintent.setAction("com.evtator.reader.sync");
				PendingIntent pintent = PendingIntent.getBroadcast(this, 0,
						aintent, 0);
				mAlarmManager.cancel(pintent);
				// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device;
				// with the default 10-minute interval the first broadcast comes 10 minutes from
				// now and then every 10 minutes.
				long triggerTime = SystemClock.elapsedRealtime()
						+ mForegroundUpdateInterval;
				mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						triggerTime, mForegroundUpdateInterval, pintent);
			} else if (ACTION_APP_BACKGROUND.equals(action)) {
				mAppForeground = false;

				mDataSyncer.persistIdListBlock();
				Intent aintent = new Intent(this, SyncReceiver.class);
				aintent.setAction("com.evtator.reader.sync");
				PendingIntent pintent = PendingIntent.getBroadcast(this, 0,
						aintent, 0);
				mAlarmManager.cancel(pintent);
				long triggerTime = SystemClock.elapsedRealtime()
						+ mBackgroundUpdateInterval;
				mAlarmManager
						.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
								triggerTime, mBackgroundUpdateInterval, pintent);
			} else if (ACTION_NETWORK_CONNECTED.equals(action)) {
				// request server for more data
				mDataSyncer.sync(ServerDataSyncer.FLAG_CHECK_SYNC_INTERVAL);

				// A restored connection also restarts item processing, as a mounted card does.
				mItemsProcessHandler
						.beginProcess("process items-------network connected");
			} else if (ACTION_ALARM_SYNC.equals(action)) {
				mDataSyncer.sync(ServerDataSyncer.FLAG_CHECK_SYNC_INTERVAL);
			}

		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * setSyncCallback calls onReadFromLocalCache at once; onServerResponsed is not called in this
	 * class.
	 */
	public interface SyncCallback {
		public void onReadFromLocalCache();

		public void onServerResponsed();
	}

	/**
	 * Compile-time constants, so declaring them after their use is fine; HOUR is 3,600,000 ms.
	 */
	private static final long SECOND = 1 * 1000l;
	private static final long MINITE = 60 * SECOND;
	private static final long HOUR = 60 * MINITE;

	/**
	 * Set from outside through setCurrentDataItem; isCurrentItemFavorite reads it.
	 */
	private DataItem mCurrentDataItem;

	public DataItem getCurrentDataItem() {
		return mCurrentDataItem;
	}

	public void setCurrentDataItem(DataItem mCurrentDataItem) {
		this.mCurrentDataItem = mCurrentDataItem;
	}

	/**
	 * Asks the database whether the current item is a favourite; returns false before initField
	 * has created mDatabaseHelper, and needs a non-null current item.
	 */
	public boolean isCurrentItemFavorite() {
		return mDatabaseHelper == null ? false : mDatabaseHelper
				.isItemFavorite(getCurrentDataItem().dataId);
	}

	/**
	 * Copies the item's whole folder from the item store to the matching folder in the favourite
	 * store, both found by id.
	 */
	public void copyFileToFavoriteFolder(DataItem item) {
		String id = item.dataId;
		File folder = mFileHelper.getDirById(id);

		File toFolder = mFavoriteFileHelper.getDirById(id);
		Utils.copyFolder(folder.getPath(), toFolder.getPath());

	}
}
