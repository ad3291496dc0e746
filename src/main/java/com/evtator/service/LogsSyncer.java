/*
 * Keeps two queues of browsing records, views and likes, in memory and mirrors each to its own
 * app-private file, one underscore-separated record per line. The constructor reloads both files.
 * add and addLike append a record and rewrite the matching file on the service's non-UI thread.
 * launch, also posted there, checks that the server is reachable and then posts each non-empty
 * queue to the server. A queue and its file are emptied only after the server returns something
 * other than a ServerError, so records stay until they are sent.
 */
package com.evtator.service;

import android.content.Context;
import android.util.Log;

import com.evtator.lib.request.RequestExecutor;
import com.evtator.lib.request.ServerError;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.KimiDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedList;

class LogsSyncer extends SyncServiceAgent {

	/**
	 * Names of files in the service's private storage, which openFileInput and openFileOutput
	 * resolve there.
	 */
	private static final String FILE_LIKE = "likes";
	private static final String FILE_LOG = "logs";

	private final SyncService syncService;
	/**
	 * Pending view records in the order they were added; save writes them and sendLogs sends them
	 * in this order.
	 */
	private LinkedList<BrowseLog> mLogList = new LinkedList<BrowseLog>();

	private LinkedList<BrowseLog> mLikeList = new LinkedList<BrowseLog>();

	public LogsSyncer(SyncService syncService) {
		this.syncService = syncService;
		load();
		loadLike();
	}

	/**
	 * Rebuilds mLogList from the log file; a missing file raises FileNotFoundException, an
	 * IOException, so the list simply stays empty.
	 */
	private void load() {
		mLogList.clear();
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			fis = syncService.openFileInput(FILE_LOG);
			br = new BufferedReader(new InputStreamReader(fis), 128);
			String line = null;
			while ((line = br.readLine()) != null) {
				BrowseLog log = new BrowseLog();
				String[] splits = line.split("_");
				// The cases fall through, so a line fills only its leading fields: "a_5_9" has 3
				// parts and sets timestamp 9, stayed 5 and dataId a, leaving like at its default.
				// A line with more than four parts matches no case and adds a record with no
				// fields set. A non-numeric field throws NumberFormatException, which the
				// IOException catch does not handle.
				switch (splits.length) {
				case 4:
					log.like = Integer.parseInt(splits[3]);
				case 3:
					log.timestamp = Long.parseLong(splits[2]);
				case 2:
					log.stayed = Long.parseLong(splits[1]);
				case 1:
					log.dataId = splits[0];
					break;
				}
				mLogList.add(log);
			}
		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Same as load for like records, which hold only dataId and like: "a_1" sets like 1 and dataId
	 * a.
	 */
	private void loadLike() {
		mLikeList.clear();
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			fis = syncService.openFileInput(FILE_LIKE);
			br = new BufferedReader(new InputStreamReader(fis), 128);
			String line = null;
			while ((line = br.readLine()) != null) {
				BrowseLog log = new BrowseLog();
				String[] splits = line.split("_");
				switch (splits.length) {
				case 2:
					log.like = Integer.parseInt(splits[1]);
				case 1:
					log.dataId = splits[0];
					break;
				}
				mLikeList.add(log);
			}
		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Rewrites the whole log file from mLogList; MODE_PRIVATE replaces earlier content, so an
	 * empty list leaves an empty file. All four fields are written, which load reads back through
	 * its case 4.
	 */
	private void save() {
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			fos = syncService.openFileOutput(FILE_LOG, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new OutputStreamWriter(fos), 1024);
			for (BrowseLog log : mLogList) {
				bw.write(log.dataId + "_" + log.stayed + "_" + log.timestamp
						+ "_" + log.like);
				bw.write("\n");
			}
			bw.flush();
		} catch (IOException e) {
			Log.e("SyncService", e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Rewrites the like file as dataId_like lines, the two-field form loadLike reads.
	 */
	private void saveLike() {
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			fos = syncService.openFileOutput(FILE_LIKE, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new OutputStreamWriter(fos), 1024);
			for (BrowseLog log : mLikeList) {
				bw.write(log.dataId + "_" + log.like);
				bw.write("\n");
			}
			bw.flush();
		} catch (IOException e) {
			Log.e("SyncService", e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Queues the append and the full file rewrite on the service's non-UI thread, so the caller
	 * does not wait on file I/O.
	 */
	public void add(final BrowseLog log) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				KimiDebug.Log("add logs list to sync, dataId=" + log.dataId);
				mLogList.add(log);
				save();
			}
		};
		syncService.postNonUiRunnable(r);
	}

	public void addLike(final BrowseLog log) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				KimiDebug.Log("add like list to sync, dataId=" + log.dataId);
				mLikeList.add(log);
				saveLike();
			}
		};
		syncService.postNonUiRunnable(r);
	}

	/**
	 * With no reachable server nothing is sent and both queues stay as they are; otherwise logs
	 * are sent before likes, each in its own blocking request.
	 */
	public void launch() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (!ContextUtils.isServerReachable(syncService)) {
					KimiDebug.Log("sending logs, but no network");
					return;
				}

				sendLogs();
				sendLikes();
			}
		};
		syncService.postNonUiRunnable(r);
	}

	/**
	 * Encodes records as dataId,stayed,timestamp joined by "|"; two records give "a,5,9|b,3,12".
	 * The like field is not sent here.
	 */
	void sendLogs() {
		int size_log = mLogList.size();
		if (size_log == 0) {
			KimiDebug.Log("send logs, but no logs");
			return;
		}

		StringBuilder logs = new StringBuilder();
		for (int i = 0; i < size_log; i++) {
			BrowseLog log = mLogList.get(i);
			logs.append(log.dataId);
			logs.append(",");
			logs.append(log.stayed);
			logs.append(",");
			logs.append(log.timestamp);
			if (i != size_log - 1) {
				logs.append("|");
			}
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("logs", logs.toString());
		KimiDebug.Log("logsyncer ,logs=" + logs);

		String uid = ContextUtils.getUdid(syncService);
		Object obj = RequestExecutor.makeBlockRequest("POST", "agent/log/"
				+ uid, params, RequestExecutor.FLAG_NO_PLATFORM, null, -1L);

		// Any result other than a ServerError counts as success, so the queue is cleared and the
		// emptied file rewritten, and the same records are not sent again.
		if (!(obj instanceof ServerError)) {
			// request success
			KimiDebug
					.Log("logs sent, remove " + mLogList + " from memory");
			mLogList.clear();
			save();
		}else{
			KimiDebug.ERROR("logsyncer ,logs sent error");
		}
	}

	/**
	 * Same flow as sendLogs for likes, encoded as dataId,like joined by "|", for example
	 * "a,1|b,0", and posted to agent/like/ plus the device id.
	 */
	void sendLikes() {
		int size_like = mLikeList.size();
		if (size_like == 0) {
			KimiDebug.Log("send likes, but no likes");
			return;
		}

		StringBuilder like = new StringBuilder();
		for (int i = 0; i < size_like; i++) {
			BrowseLog log = mLikeList.get(i);
			like.append(log.dataId);
			like.append(",");
			like.append(log.like);
			if (i != size_like - 1) {
				like.append("|");
			}
		}

		HashMap<String, Object> paramsLike = new HashMap<String, Object>();
		paramsLike.put("like_value", like);
		KimiDebug.Log("logsyncer ,like=" + like);

		String uid = ContextUtils.getUdid(syncService);
		Object objLike = RequestExecutor.makeBlockRequest("POST", "agent/like/"
				+ uid, paramsLike, RequestExecutor.FLAG_NO_PLATFORM, null, -1L);

		if (!(objLike instanceof ServerError)) {
			// request success
			KimiDebug
					.Log("likes sent, remove " + mLikeList + " from memory");
			mLikeList.clear();
			saveLike();
		}else{
			KimiDebug.ERROR("logsyncer ,logs sent error");
		}
	}
}
