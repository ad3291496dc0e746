/*
 * Pulls new content from the server on a dedicated background thread and merges it into the
 * service's shared id list and item list. sync posts a message to that thread, whose handler holds
 * a partial wake lock while performSync checks reachability, the minimum interval and the stock
 * left on mobile data before performSyncInternal fetches and parses the reply. mergeListAndPersist
 * updates the shared lists under the SyncService.SYNC_LIST lock and notifies the sync callback. It
 * then posts persistence work to the service's non-UI thread: the id list goes to shared
 * preferences, and new items go to the database and to files.
 */
package com.evtator.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.evtator.database.DatabaseHelper;
import com.evtator.lib.request.BaseResponse;
import com.evtator.lib.request.RequestExecutor;
import com.evtator.lib.request.ResponseWrapper;
import com.evtator.lib.request.ServerError;
import com.evtator.plugin.DataItem;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.IdList;
import com.evtator.utils.ItemList;
import com.evtator.utils.KimiDebug;
import com.garnemex.reader.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerDataSyncer extends SyncServiceAgent {

	/**
	 * Bit in the flags passed to sync; when set, a sync is skipped if less than the foreground or
	 * background interval has passed since the last one.
	 */
	public static final int FLAG_CHECK_SYNC_INTERVAL = 1;

	private Handler mRequestHandler;
	private SharedPreferences mPrefs;
	/**
	 * Set while the handler runs a request; volatile so sync, called from other threads, reads the
	 * latest value.
	 */
	private volatile boolean mRequestRunning;

	public ServerDataSyncer() {
		mPrefs = getSharedPreferences();
		// One HandlerThread runs the sync messages one after another, so this class never runs
		// performSync on two threads at once.
		HandlerThread ht = new HandlerThread("sync_thread");
		ht.start();
		mRequestHandler = new Handler(ht.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				mRequestRunning = true;
				long start = System.nanoTime();
				KimiDebug.Log("new cpu wake lock...");
				PowerManager.WakeLock lock = null;
				try {
					// A partial wake lock keeps the CPU running while the request and merge
					// finish, and the finally block releases it whatever performSync does.
					lock = getSyncService().mPowerManager.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK, "SyncService");
					lock.acquire();

					boolean suc = performSync(msg.arg1);
					// On failure the callback is notified here, and on success mergeListAndPersist
					// has already notified it, so each message gives one notification when a
					// callback is set.
					if (!suc) {
						if (getSyncService().mSyncCallback != null) {
							getSyncService().mSyncCallback
									.onServerResponsed();
						}
					}
				} finally {
					lock.release();
				}

				long end = System.nanoTime();
				KimiDebug.Log("release cpu lock, total="
						+ (end - start) / 1000000 + " ms");
				mRequestRunning = false;
			}
		};
	}

	/**
	 * Drops the request instead of queueing another when a sync is already running; the flags
	 * travel in msg.arg1 to performSync.
	 */
	public void sync(int flags) {
		if (mRequestRunning) {
			KimiDebug.Log("request already running, skip");
			return;
		}

		Message msg = mRequestHandler.obtainMessage(0, flags, 0);
		msg.sendToTarget();
	}

	/**
	 * Writes the id list to preferences on the calling thread, while persistIdList posts the same
	 * runnable instead.
	 */
	public void persistIdListBlock() {		
		mPersistIdsRunnable.run();
	}

	/**
	 * Returns false without a request when the server is unreachable, the interval has not passed,
	 * or mobile stock is high. Example: with a 600000 ms interval and a last sync 120000 ms ago,
	 * diff 120000 is below 600000, so it skips.
	 */
	private boolean performSync(int checkFlags) {
		KimiDebug.Log("begin to sync...flag=" + checkFlags);
		if (!ContextUtils.isServerReachable(getSyncService())) {
			KimiDebug.Log("server not reachable, skip sync...");
			return false;
		}

		if ((checkFlags & FLAG_CHECK_SYNC_INTERVAL) != 0) {
			long updateInterval;
			if (getSyncService().mAppForeground) {
				updateInterval = getSyncService().mForegroundUpdateInterval;
			} else {
				updateInterval = getSyncService().mBackgroundUpdateInterval;
			}

			// A missing last_sync_time defaults to 0, so the first interval check always passes.
			long lastSyncTime = mPrefs.getLong("last_sync_time", 0);
			long diff = System.currentTimeMillis() - lastSyncTime;
			if (diff < updateInterval) {
				KimiDebug
						.Log("only "
								+ diff
								/ 1000
								+ " secs passed since last sync , less than "
								+ (updateInterval / 1000));
				return false;
			}
		}

		boolean isMobile = ContextUtils.isMobileConnected(getSyncService());
		// On mobile data, the sync is skipped while 10 or more articles are left to read.
		// Otherwise a hint is shown, but only when the app is in the foreground.
		if (isMobile) {
			int left = getSyncService().getIdList().getRightItemCount();
			KimiDebug.Log("check just before syncing, is mobile and left="
					+ left);
			if (left >= 10) {
				return false;
			} else {
				if (getSyncService().mAppForeground) {
					// A Toast has to be shown from the UI thread, so it is posted to mUiHandler
					// rather than shown on the sync thread.
					getSyncService().mUiHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(getSyncService(),
									getSyncService().getResources().getString(R.string.t_mobile_sync_tips),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}

		return performSyncInternal();
	}

	/**
	 * Sends a GET to agent/sync with device id, version code, foreground status 1 or 0 and network
	 * type, and expects JSON with code and result; only code 200 leads to a merge and a true
	 * return.
	 */
	private boolean performSyncInternal() {
		KimiDebug.startTimer();
		boolean suc = false;
		RequestExecutor.RequestBuilder builder = new RequestExecutor.RequestBuilder();
		builder.setMethod("GET");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", ContextUtils.getUdid(getSyncService()));
		params.put("ver", ContextUtils.getVersionCode(getSyncService()));
		params.put("status", getSyncService().mAppForeground ? 1 : 0);
		params.put("network", ContextUtils.getNetworkType(getSyncService()));
		builder.setParams(params);
		builder.setUrl(RequestExecutor.RequestBuilder.wrapUrl("agent/sync"));

		KimiDebug.printRunTime("before send request");
		BaseResponse response = builder.build().makeRequest();
		KimiDebug.printRunTime("after makeRequest");
		ResponseWrapper wrapper = new ResponseWrapper(response);
		Object obj = wrapper.asObject(String.class);
		// A ServerError returns before last_sync_time is updated, so the next interval check lets
		// a retry through.
		if (obj instanceof ServerError) {
			// request failed
			KimiDebug.Log("sync end, failed");
			return false;
		}

		String result = (String) obj;
		try {
			// strip a leading byte order mark
			if (result != null) {
				if (result.startsWith("\uFEFF"))
					result = result.substring(1);
			}

			JSONObject jo = new JSONObject(result);
			int code = jo.getInt("code");
			if (code == 200) {
				JSONObject joResult = jo.getJSONObject("result");

				// fit_list holds the ordered ids and content holds the items as objects with id,
				// type and body; a missing key throws JSONException, caught below.
				JSONArray jaIds = joResult.getJSONArray("fit_list");
				IdList idList = new IdList();
				for (int i = 0, len = jaIds.length(); i < len; i++) {
					String order = jaIds.getString(i);
					idList.add(order);
				}

				JSONArray jaContent = joResult.getJSONArray("content");
				ItemList itemList = new ItemList();
				for (int i = 0, len = jaContent.length(); i < len; i++) {
					JSONObject joData = jaContent.getJSONObject(i);
					String dataId = joData.getString("id");
					String type = joData.getString("type");
					String body = joData.getString("body");
					DataItem item = new DataItem();
					item.dataId = dataId;
					item.type = type;
					item.body = body;
					itemList.add(item);
				}

				KimiDebug.Log("synced newly " + idList.size() + " ids & "
						+ itemList.size() + " items");
				mergeListAndPersist(idList, itemList);
				suc = true;
			} else {
				KimiDebug.Log("sync...message = " + jo.optString("result"));
			}

			// Reached for any parsed reply, including codes other than 200, so those also restart
			// the interval; a JSONException skips this write.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong("last_sync_time", System.currentTimeMillis());
			editor.commit();
		} catch (JSONException e) {
			if (KimiDebug.DEBUG_VERSION) {
				e.printStackTrace();
			}
		}
		return suc;
	}

	/**
	 * save temp id list and item list to FS, replace the temp list and item
	 * list to global id list and item list
	 * 
	 * @param idList
	 *            new id list
	 * @param itemList
	 *            new item list
	 */
	public void mergeListAndPersist(IdList idList, ItemList itemList) {
		ArrayList<DataItem> newItems = null;
		// Items are merged before ids, so mergeItemList reads the number of articles left from the
		// id list as it was before this merge.
		synchronized (SyncService.SYNC_LIST) {
			if (itemList != null) {
				newItems = mergeItemList(getSyncService().getItemList(), itemList);
			}

			if (idList != null) {
				if (KimiDebug.MERGE_LIST_TO_END) {
					mergeIdListEnd(getSyncService().getIdList(), idList);
				} else {
					mergeIdList(getSyncService().getIdList(), idList);
				}
			}
		}

		// The callback runs after the shared lists are updated and outside the lock, before the
		// new state is written out.
		if (getSyncService().mSyncCallback != null) {
			getSyncService().mSyncCallback.onServerResponsed();
		}

		// Both writes are posted to the non-UI thread, so they finish after this method returns.
		persistIdList();
		persistItemList(newItems);
	}

	/**
	 * merge oldList(total ids) and idList(fetched by this HTTP request),
	 * inserting the new ids after the last visited one
	 * 
	 * @param oldList
	 * @param idList
	 */
	private void mergeIdList(IdList oldList, IdList idList) {
		// Example: oldList [a,b,c,d] with last visit index 1 and fetched [c,e,f] gives dupList
		// [c], so the fetched list becomes [e,f], which is inserted at index 2 to give
		// [a,b,e,f,c,d].
		KimiDebug.Log("mergeIdList , source List = " + oldList);
		KimiDebug.Log("mergeIdList , dest idList = " + idList);

		@SuppressWarnings("unchecked")
		IdList dupList = (IdList) oldList.clone();

		KimiDebug.Log("mergeIdList,start to get retain list");
		dupList.retainAll(idList);
		KimiDebug.Log("mergeIdList,dupList=" + dupList.toString());
		if (dupList.size() > 0) {
			idList.removeAll(dupList);
			KimiDebug.Log("mergeIdList,after remove duplicate ,idList="
					+ idList);
		}
		int insertIndex = 0;
		// A last visit index of -1 or less means nothing was visited, so new ids go to the front.
		if (oldList.getLastVisitIndex() <= -1) {
			insertIndex = 0;
		} else {
			insertIndex = oldList.getLastVisitIndex() + 1;
		}
		oldList.addAll(insertIndex, idList);

		KimiDebug.Log("mergeIdList , new List = " + oldList);

		// Above mMaxItemsInFile, ids are dropped from the front one at a time, and each dropped id
		// also removes its item from the in-memory item list when one is found.
		while (oldList.size() > getSyncService().mMaxItemsInFile) {
			KimiDebug.Log("exceeds max, count=" + oldList.size() + ", max="
					+ getSyncService().mMaxItemsInFile);
			String firstToDelete = oldList.remove(0);
			DataItem di = getSyncService().getItemList().findItem(firstToDelete);
			if (di != null) {
				getSyncService().getItemList().remove(di);
			}
		}
	}

	/**
	 * Same as mergeIdList, but new ids go at the end: [a,b] with fetched [b,c] becomes [a,b,c],
	 * and trimming then drops from the front.
	 */
	private void mergeIdListEnd(IdList oldList, IdList idList) {
		KimiDebug.Log("mergeIdList , resource List = " + oldList);
		KimiDebug.Log("mergeIdList , dest idList = " + idList);

		@SuppressWarnings("unchecked")
		IdList dupList = (IdList) oldList.clone();

		dupList.retainAll(idList);
		idList.removeAll(dupList);

		oldList.addAll(idList);

		KimiDebug.Log("mergeIdList , new List = " + oldList);

		while (oldList.size() > getSyncService().mMaxItemsInFile) {
			KimiDebug.Log("exceeds max, count=" + oldList.size() + ", max="
					+ getSyncService().mMaxItemsInFile);
			String firstToDelete = oldList.remove(0);
			DataItem di = getSyncService().getItemList().findItem(firstToDelete);
			if (di != null) {
				getSyncService().getItemList().remove(di);
			}
		}
	}

	/**
	 * merge the fetched items into oldItemList and return those not already
	 * present
	 * 
	 * @param oldItemList
	 * @param itemList
	 */
	private ArrayList<DataItem> mergeItemList(ItemList oldItemList,
			ItemList itemList) {
		ArrayList<DataItem> reallyNewItems = new ArrayList<DataItem>();
		// The caller already holds this lock; Java monitors are reentrant, so taking it again does
		// not block.
		synchronized (SyncService.SYNC_LIST) {
			for (DataItem newItem : itemList) {
				// contains decides duplicates by DataItem equality; only items not yet present are
				// offered to the list and returned for persisting.
				if (!oldItemList.contains(newItem)) {
					oldItemList.offer(newItem);
					reallyNewItems.add(newItem);
				}
			}

			// increase critical stocks if necessary
			int newSize = reallyNewItems.size();
			// Reads the articles left to read before the id list is merged. Example: 30 left and
			// 10 new gives 35; 80 left and 10 new gives 82.
			int currentLeft = getSyncService().getIdList().getRightItemCount();
			int increase;
			// Integer division truncates the share, so 9 new items with fewer than 50 left add 4.
			if (currentLeft < 50) {
				increase = newSize / 2;
			} else {
				increase = newSize / 5;
			}
			int stocksLeft = currentLeft + increase;
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("stocks_critical_left", stocksLeft);
			editor.commit();
		}
		return reallyNewItems;
	}

	/**
	 * Stores the ids as one string with an underscore after each (a, b gives "a_b_"), along with
	 * the current and last visited ids. The list is read under SYNC_LIST so a merge cannot change
	 * it during the write.
	 */
	private Runnable mPersistIdsRunnable = new Runnable() {
		public void run() {
			StringBuilder sb = new StringBuilder();
			synchronized (SyncService.SYNC_LIST) {
				for (String idString : getSyncService().getIdList()) {
					sb.append(idString);
					sb.append("_");
				}
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("id_list", sb.toString());
				editor.putString("current_visit_id", getSyncService().getIdList()
						.getCurrentId());
				editor.putString("last_visit_id", getSyncService().getIdList()
						.getLastVisitId());
				editor.commit();
			}
			KimiDebug.Log("persist...idList=" + sb.toString());
			KimiDebug.Log("persist...mCurrent id=" + getSyncService().getIdList().getCurrentId()
					+ ", last visit id=" + getSyncService().getIdList().getLastVisitId());
		}

	};

	private void persistIdList() {
		getSyncService().postNonUiRunnable(mPersistIdsRunnable);
	}

	/**
	 * For each new item, adds a kimi_data row with id, type and insert time and saves the body
	 * through FileHelper, all under SYNC_SQLITE. A SQLiteException ends the loop and leaves the
	 * earlier items written.
	 */
	private void persistItemList(final ArrayList<DataItem> itemsToInsert) {
		Runnable r = new Runnable() {

			public void run() {
				int newSize = itemsToInsert.size();
				KimiDebug.Log("persist newly synced " + newSize + " items");
				synchronized (SyncService.SYNC_SQLITE) {
					try {
						DatabaseHelper db = new DatabaseHelper(getSyncService());

						FileHelper helper = FileHelper.getItemFileHelper();
						ContentValues values = new ContentValues();
						for (DataItem item : itemsToInsert) {
							// values is reused across items, so it is cleared before each row is
							// built.
							values.clear();
							values.put("_k_id", item.dataId);
							values.put("_k_type", item.type);
							values.put("_k_add_time",
									System.currentTimeMillis());
							db.add("kimi_data", values);
							helper.saveBody(item);
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		getSyncService().postNonUiRunnable(r);
	}
}
