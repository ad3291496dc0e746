/*
 * Keeps a queue of item ids to delete, stored in the private file clean_list with one id per line,
 * and deletes each id's external item folder and kimi_data row. add queues one id, and launch
 * works through the queue. clean compares folder names with database ids, queues those found on
 * only one side and then calls launch. Every change to mCleanList after the constructor's load
 * happens inside runnables passed to postNonUiRunnable, and each change is followed by save so the
 * file mirrors the list.
 */
package com.evtator.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evtator.utils.IdList;
import com.evtator.utils.KimiDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;

public class FileCleaner extends SyncServiceAgent{
	private static final String TAG = "FileCleaner";
	private static final String FILE = "clean_list";
	/**
	 * clean exits early when the folder count and the row count differ by less than this.
	 */
	public static final int MIN_DELETE_COUNT = 20;
	/**
	 * Cap on how many folder-only ids one clean pass queues; database-only ids have no cap.
	 */
	public static final int MAX_DELETE_COUNT = 100;
	/**
	 * clean proceeds only when both id lists hold at least this many entries.
	 */
	public static final int MAX_HISTORY_SIZE = 200;
	/**
	 * Pending ids. Duplicates are allowed, and the list is rewritten in full to FILE by save.
	 */
	private LinkedList<String> mCleanList = new LinkedList<String>();
	
	public FileCleaner(){
		// Reads straight from disk, so getSyncService must already return a service when a
		// FileCleaner is built.
		load();
	}
	
	private void load(){
		mCleanList.clear();
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			// A missing file throws FileNotFoundException, an IOException that is caught silently,
			// which leaves the list empty.
			fis = getSyncService().openFileInput(FILE);
			br = new BufferedReader(new InputStreamReader(fis),128);
			String line;
			while((line = br.readLine()) != null){
				mCleanList.add(line);
			}
		} catch (IOException e) {
		} finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e2) {
				}
			}
			
			if(br != null){
				try {
					br.close();
				} catch (IOException e2) {
				}
			}
		}
	}
	
	/**
	 * Overwrites FILE with the whole current list. On an IOException the message is logged and the
	 * file may be partly written.
	 */
	private void save(){
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try{
			fos = getSyncService().openFileOutput(FILE, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new OutputStreamWriter(fos),1024);
			for(String id : mCleanList){
				bw.write(id);
				bw.write("\n");				
			}
			bw.flush();
		} catch(IOException e){
			Log.e(TAG,e.getMessage());
		} finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			
			if(bw != null){
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Returns at once. The append and save run later on the non-UI runnable, and no check for
	 * duplicates is made.
	 */
	public void add(final String id){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				KimiDebug.Log("add to clean list, dataId=" + id);
				mCleanList.add(id);
				save();
			}
		};
		getSyncService().postNonUiRunnable(r);
	}
	
	/**
	 * For each queued id, it removes the folder and the database row, and keeps the id only while
	 * its folder still exists. The row delete's result is not checked.
	 */
	public void launch(){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int size = mCleanList.size();
				// An empty queue returns without calling save.
				if(size == 0){
					KimiDebug.Log("cleaning files, but no files found");
					return;
				}
				
				KimiDebug.Log("cleaning target collection=" + mCleanList);
				
				boolean deleted = false;
				FileHelper fileHelper = FileHelper.getItemFileHelper();
				for(Iterator<String> iterator = mCleanList.iterator(); iterator.hasNext();){
					String dataId = iterator.next();
					fileHelper.deleteItemById(dataId);
					getSyncService().mDatabaseHelper.deleteById("kimi_data", dataId);
					deleted = fileHelper.hasDeleted(dataId);
					KimiDebug.Log("cleaned: remove external storage cache for '" + dataId + "', success=" + deleted);
					if(deleted){
						// Removal goes through the iterator because changing the list directly
						// during the loop would throw ConcurrentModificationException.
						iterator.remove();
					}
				}
				// Saves the survivors so that failed deletions are retried on the next launch.
				save();
			}
		};
		getSyncService().postNonUiRunnable(r);
	}
	
	/**
	 * Schedules a reconcile pass. Example: 250 folders and 240 rows differ by 10, which is under
	 * MIN_DELETE_COUNT, so nothing is cleaned.
	 */
	public void clean(){
		KimiDebug.Log("**************** prepare to clean ****************");
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int deleteCount=MAX_DELETE_COUNT; 
				int dItemDBCount = getDBCount();
				// Counts every entry in the item folder, while getIdlistFromFile keeps only names
				// starting with RD or SYS, so the two numbers can differ.
				int dItemFileCount = getFileItemCount();
				if(Math.abs(dItemFileCount-dItemDBCount)<MIN_DELETE_COUNT){ 
					KimiDebug.Log(" Exit clean because only [" + dItemFileCount + "," + dItemDBCount + "] item  , less than 20");
					return; 
				}
				
				IdList fileIdList = FileCleaner.getIdlistFromFile();
				IdList dbIdList = FileCleaner.getIdListFromDB();
				// An empty table gives null, which ends the pass before the clone.
				if(dbIdList == null) return;
			    IdList retainList = (IdList) dbIdList.clone(); 
				
				if(fileIdList==null||dbIdList==null ){
					KimiDebug.Log("Clean ,exit due to fileIdList or dbIdList is null!");
					return;
				}
			
				if(!(fileIdList.size()>=MAX_HISTORY_SIZE&&dbIdList.size()>=MAX_HISTORY_SIZE)){
					KimiDebug.Log("Clean ,exit due to there are less than 200 items!");
					return;
				}
				
				KimiDebug.Log("Ready to clean! There are [" + fileIdList.size() + "] items in File System, but ["
						+ dbIdList.size() + "] items found in DB .");

				// retainList now holds the ids present both as a folder and as a row.
				retainList.retainAll(fileIdList);
				KimiDebug.Log("clean: to retain item : = " + retainList.size());

				// fileIdList keeps folders with no row, and dbIdList keeps rows with no folder.
				fileIdList.removeAll(retainList);
				dbIdList.removeAll(retainList);
				KimiDebug.Log("clean [" + fileIdList.size() + "] items from file system: " + fileIdList.toString());
				KimiDebug.Log("clean [" + dbIdList.size() + "] items from db: " + dbIdList.toString());

				// An emptied list gives a null id, since remove(0) throws on it.
				String id = fileIdList.isEmpty() ? null : fileIdList.remove(0);
				
				// The count includes the id just taken.
				if(fileIdList.size()<MAX_DELETE_COUNT){
					// Example: 31 folder-only ids leave 30 after the remove, which is under 100,
					// so deleteCount is 31 and all are queued. With 150 ids, 149 remain,
					// deleteCount stays 100, exactly 100 are queued and 50 wait for a later pass.
					deleteCount = fileIdList.size() + 1;
				}
				
				while(id!=null && deleteCount>0){
					 mCleanList.add(id);
					 id = fileIdList.isEmpty() ? null : fileIdList.remove(0);
					 deleteCount-- ; 

				}
				
				// Every database-only id is queued. launch then deletes its row, and since no
				// folder exists, hasDeleted drops the id.
				id = dbIdList.isEmpty() ? null : dbIdList.remove(0);
				while(id!=null ){
					 mCleanList.add(id);
					 id = dbIdList.isEmpty() ? null : dbIdList.remove(0); 
				}
				
				// Saving before launch keeps the queue on disk even if the later runnable never
				// runs. launch posts its own runnable, so deletion happens in a separate run.
				save();
				KimiDebug.Log("**************** do clean ****************");
				launch();
			}
		};
		getSyncService().postNonUiRunnable(r);
	}
	
	private int getFileItemCount(){
		FileHelper fileHelper = FileHelper.getItemFileHelper();
		String[] itemFile = fileHelper.getItemDir().list();
		// list() gives null when the folder is missing or cannot be read. That case counts as 0,
		// which makes a large gap against the row count more likely.
		if (itemFile == null) {
			KimiDebug.ERROR("find no file or folder in item folder!");
			return 0;
		}

		return itemFile.length;
		
	}
	
	private int getDBCount(){
		Cursor cursor = getSyncService().mDatabaseHelper.getAllDataCursor("kimi_data");
		int itemCountInDB = cursor.getCount();
		cursor.close();
		return itemCountInDB; 
	}
	
	/**
	 * Returns null, not an empty list, for an empty table. Ids are read from the _k_id column of
	 * every row.
	 */
	private static IdList getIdListFromDB() {
		Cursor cursor = getSyncService().mDatabaseHelper.getAllDataCursor("kimi_data");

		IdList idList = null;
		int columnID = 0;
		String id = null;

		if (cursor.getCount() == 0) {
			// empty db
			cursor.close();
			return null; 

		} else {
			cursor.moveToFirst();
			columnID = cursor.getColumnIndex("_k_id");
			idList = new IdList();
			do {
				id = cursor.getString(columnID);
				idList.add(id);
			} while (cursor.moveToNext());
			cursor.close();
		}
		return idList;

	}
	
	/**
	 * Never returns null. Each RD or SYS prefixed entry name in the item folder is taken as an id,
	 * and a failed listing gives an empty list.
	 */
	public static IdList getIdlistFromFile() {
		FileHelper fileHelper = FileHelper.getItemFileHelper();

		File itemFile = fileHelper.getItemDir();
		IdList idList = new IdList();

		// only item folders named with an "RD" or "SYS" prefix
		File[] customFileList = itemFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getName();
				return ((fileName.startsWith("RD")) || (fileName.startsWith("SYS")));
			}

		});

		if (customFileList == null) {
			return idList;
		}

		for (int i = 0; i < customFileList.length; i++) {
			File file = customFileList[i];
			String id = file.getName();

			idList.add(id);
		}

		return idList;

	}

	
}
