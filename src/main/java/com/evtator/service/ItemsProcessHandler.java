/*
 * An Android Handler that queues DataItems and rewrites HTML item bodies so that remote image URLs
 * point to downloaded local files, saving the result as the item's adjusted file. An add message
 * appends the item and at once posts a process message. Processing drains the list in order while
 * WiFi and the SD card stay available, and leaves the rest for a later process message. The list
 * is touched only from handleMessage, so it lives on this handler's looper thread. An empty
 * adjusted file marks an item as done without any rewrite.
 */
package com.evtator.service;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.evtator.lib.request.RequestExecutor;
import com.evtator.plugin.DataItem;
import com.evtator.plugin.Plugin;
import com.evtator.plugin.PluginManager;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.KimiDebug;
import com.evtator.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class ItemsProcessHandler extends android.os.Handler {
	private static final String TAG = "ItemsProcessHandler";
	private static final int MSG_ADD = 2;
	private static final int MSG_PROCESS = 3;
	private final SyncService mSyncService;
	/**
	 * Messages, and so all list work, run on the thread of looper.
	 */
	public ItemsProcessHandler(SyncService syncService, Looper looper) {
		super(looper);
		mSyncService = syncService;
	}

	private ArrayList<DataItem> mProcessItemArrayList = new ArrayList<>();
	
	/**
	 * May be called from any thread. The item joins the list only when the message is handled.
	 */
	public void addObject(DataItem dataItem){
		Message msg = Message.obtain(this);
		msg.what = MSG_ADD;
		msg.obj = dataItem;
		msg.sendToTarget();
	}

	/**
	 * The reason text is only logged.
	 */
	public void beginProcess(String reason){
		Message msg = Message.obtain(this);
		msg.what = MSG_PROCESS;
		msg.obj = reason;
		msg.sendToTarget();
	}
	
	private void handleAdd(Message msg){
		DataItem item = (DataItem) msg.obj;
		mProcessItemArrayList.add(item);
	}

	private void handleProcess(String reason) {
		boolean breakAbnormal = false;
		KimiDebug.Log(reason);
		KimiDebug.Log("process " + mProcessItemArrayList.size() + " items");

		// The conditions are rechecked before each item, so losing WiFi or the SD card mid-pass
		// leaves the rest queued.
		while(mProcessItemArrayList.size() >= 1 && ContextUtils.isWiFiConnected(mSyncService) && ContextUtils.isSdcardAvaiable()){
			DataItem item = mProcessItemArrayList.remove(0);
			// The result only decides whether a log line is written.
			breakAbnormal = processItem(item);
			if(!breakAbnormal){
				KimiDebug.Log("adjusting ends, id='" + item.dataId + "'");
			}
		}
		
		KimiDebug.Log("process------over, left " + mProcessItemArrayList.size() + " items undone");
	}
	
	/**
	 * Returns true when the item is dropped for lack of a plugin, already adjusted, not JSON,
	 * http, or when HTML processing throws. A successful HTML pass, or a protocol no branch
	 * matches, leaves it false.
	 */
	private boolean processItem(DataItem item){
		boolean breakAbnormal = false;
		PluginManager pm = PluginManager.getDefault(mSyncService);
		Plugin p = pm.findPlugin(item.type);
		if(p == null){
			Log.e(TAG,"no plugin found, data type=" + item.type);
			// The service's item list is shared with other code, so removal locks SYNC_LIST.
			synchronized(SyncService.SYNC_LIST){
				Log.i(TAG,"remove item, id=" + item.dataId);
				mSyncService.getItemList().remove(item);
			}
			breakAbnormal = true;
		} else{
			File adjustedFile = FileHelper.getItemFileHelper().getAdjustedFileById(item.dataId);
			// Any adjusted file, even an empty one, counts as done.
			if(adjustedFile.exists()){
				//it's adjusted
				KimiDebug.Log("already adjusted, id='" + item.dataId + "'");
				breakAbnormal = true;
			} else{
				KimiDebug.Log("adjusting begins id='" + item.dataId + "'");
				JSONObject objBody = null;
				try {
					objBody = new JSONObject(item.body);
				} catch (JSONException e) {
					e.printStackTrace();
					//it's not json file
					//mark it processed
					KimiDebug.Log("json exception, mark as adjusted");
					// The empty marker stops reprocessing, and readBody's length check still falls
					// back to the body or the original file.
					Utils.writeSimpleFile(adjustedFile,new byte[0]);
					return true;
				}
				
				String protocol = objBody.optString("protocol");
				if(protocol == null){
					//not protocol field
					Log.e(TAG,"no protocol, skip");
					breakAbnormal = true;
				} else if(protocol.equalsIgnoreCase("http")){
					//why we receive a http protocol 
					KimiDebug.Log("protocol is http, skip");
					// No adjusted file is written, so the item is handled again whenever it is
					// queued.
					breakAbnormal = true;
				} else if(protocol.equalsIgnoreCase("html")){
					try {
						processHtmlItem(item);
					} catch (IOException e) {
						breakAbnormal = true;
						e.printStackTrace();
					} catch (JSONException e) {
						breakAbnormal = true;
						e.printStackTrace();
					}
				}
			}
		}
		return breakAbnormal;
	}

	/**
	 * Html.fromHtml is used only to collect every img source through the ImageGetter. Returning
	 * null skips building drawables.
	 */
	private boolean processHtmlItem(DataItem item) throws IOException, JSONException{
		KimiDebug.Log("Start to process HTML Item :" + item.dataId);
		JSONObject bodyObjTemp = new JSONObject(item.body);
		String detail = bodyObjTemp.optString("detail");
		File adjustedFile = FileHelper.getItemFileHelper().getAdjustedFileById(item.dataId);
		final ArrayList<String> urls = new ArrayList<String>();
		
		Html.fromHtml(detail,new Html.ImageGetter(){
				@Override
				public Drawable getDrawable(String source) {
					urls.add(source);
					return null;
				}
			
		},null);

		if(urls.size() == 0){
			//mark as adjusted
			Utils.writeSimpleFile(adjustedFile,new byte[0]);
			KimiDebug.Log("no urls to replace, skip");
			return true;
		}
		
		HashMap<String,String> replaceMap = new HashMap<String,String>();
		for (String url : urls) {
			String fileName = Utils.md5(URLEncoder.encode(url,"utf-8"));
			// A url without a dot gives a file name without an extension.
			String endWith = url.lastIndexOf(".") < 0 ? "" : url.substring(url.lastIndexOf("."));
			if (endWith.contains("\\" ) || endWith.contains("/") || endWith.length()>5) {
				KimiDebug.Log("processItem: path end with :" + endWith);
				endWith = "";
			}
			
			File saveToTempFile = new File (FileHelper.getItemFileHelper().getImgDirById(item.dataId), fileName + endWith);
			// A reported success records the local URI even if the file is missing, which is only
			// logged.
			boolean sucess = RequestExecutor.makeBitmapFileRequest(url,saveToTempFile);
		
			if (sucess) {
				if (!saveToTempFile.exists()) {
					KimiDebug.Log("processItem: save sucess , but we can not found file "+ saveToTempFile.getPath());
				}
				replaceMap.put(url, Uri.fromFile(saveToTempFile).toString());
				continue;
			}
			
			KimiDebug.Log("processItem: we are saving ["+ url + "] to file [" + saveToTempFile.getPath() + "],sucess="+sucess);
			//----- try again with a plain URLConnection download
			download(url, saveToTempFile.getPath());
			if (saveToTempFile.exists()) {
				KimiDebug.Log("processItem: save again , sucess !");
				replaceMap.put(url, Uri.fromFile(saveToTempFile).toString());
			}else {
				KimiDebug.Log("processItem: save again , but still fail ");
			}
		
		}
		// replace the remote image urls with the local file uris
		String body = bodyObjTemp.getString("detail");
		Set<String> keySet = replaceMap.keySet();
		for (String string : keySet) {
			// Plain text replace of every occurrence of each downloaded URL. Failed downloads keep
			// their remote URL.
			body = body.replace(string,replaceMap.get(string));
		}
		bodyObjTemp.put("detail", body);
		item.body = bodyObjTemp.toString();
		// Saved with the platform charset, and readBody prefers this file from then on.
		Utils.writeSimpleFile(adjustedFile,item.body.getBytes());
		return true;
	}
	
	/**
	 * Copies the response into filename in 1024-byte chunks, replacing any existing file. The
	 * input stream is closed even if opening the output fails.
	 */
	private void download(String urlString, String filename) throws IOException {

		URL url = new URL(urlString);
		URLConnection con = url.openConnection();
		InputStream is = con.getInputStream();
		byte[] bs = new byte[1024];
		// Read bytes to the Buffer until there is nothing more to read(-1).
		int len;
		OutputStream os = null;
		try {
			os = new FileOutputStream(filename);
			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
		} finally {
			if (os != null) os.close();
			is.close();
		}
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_ADD:
			handleAdd(msg);
			// Every add triggers its own pass, so a burst of adds gives several passes, and the
			// later ones may find the list empty.
			Message newMsg = obtainMessage(MSG_PROCESS,"process items...new item added");
			newMsg.sendToTarget();
			break;
		case MSG_PROCESS:
			handleProcess((String)msg.obj);
			break;
		default:
			Log.w(TAG, "can not handle this massage :" + msg.toString());
			break;
		}
	}
	
}
