/*
 * Builds the external storage paths for items under the .garnemex root. Each item id maps to a
 * folder under the helper's subfolder that holds an original file, an adjusted file and an img
 * folder. resolveItemDir checks every id-based path, so an id cannot point outside that subfolder.
 * readBody chooses between the adjusted and original files, and saveBody writes the original file
 * and passes the item to the items process handler.
 */
package com.evtator.service;

import android.os.Environment;

import com.evtator.plugin.DataItem;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.KimiDebug;
import com.evtator.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Resolves paths under .garnemex on external storage. The item and favorite instances are the only
 * ones, both created in the static block.
 */
public class FileHelper extends SyncServiceAgent{
	private static final String TAG = "FileHelper";
	private static FileHelper mItemFileHelper;
	private static FileHelper mFavoriteFileHelper;
	/**
	 * Base for every id path, and the folder getItemDir lists.
	 */
	private File mSubDirFullPath;
	private String mSubFolderName;
	public static final String APP_FOLDER_NAME = ".garnemex";
	public static final String DIR_ITEM = "items";
	public static final String DIR_FAVORITE = "favorites";
	public static final String ITEM_FILE_ORIGINAL = "original";
	public static final String ITEM_FILE_IMG_FOLDER = "img";
	public static final String ITEM_FILE_ADJUSTED = "adjusted";
	/**
	 * Return codes for readBody.
	 */
	public static final int READ_BODY_NO_SDCARD = 1;
	public static final int READ_BODY_DELETED = 2;
	public static final int READ_BODY_SUC = 3;
	/**
	 * Always the favorites folder, whichever subfolder this instance serves.
	 */
	private File mFavoriteDir;
	private File mKeywordsDir ;
	private final static String DIR_KEYWORDS_IMAGE = "keywords";
	
	SyncService mSyncService;
	static{
		// Runs on class load, so Environment is queried and folders are created when FileHelper is
		// first used.
		setItemFileHelper(new FileHelper(DIR.ITEM));
		mFavoriteFileHelper = new FileHelper(DIR.FAVORITE);
	}
	
	public enum DIR{
		ITEM,
		FAVORITE
	}
	
	/**
	 * Creates the favorites and keywords folders and, through checkDir("init"), an init entry
	 * under its own subfolder. mkdirs also creates the subfolder and root on the way.
	 */
	private FileHelper(DIR dirType){
		switch (dirType) {
		case ITEM:
			mSubFolderName = DIR_ITEM;
			break;
		case FAVORITE:
			mSubFolderName = DIR_FAVORITE;
			break;

		default:
			// Cannot be reached for the two DIR values.
			throw new IllegalArgumentException();
		}
		
		File rootDir = new File(Environment.getExternalStorageDirectory(),APP_FOLDER_NAME);
		mSubDirFullPath = new File(rootDir,mSubFolderName);
		mFavoriteDir = new File(rootDir,DIR_FAVORITE);
		mKeywordsDir = new File(rootDir, DIR_KEYWORDS_IMAGE);
		if(!mFavoriteDir.exists()){
			mFavoriteDir.mkdirs();
		}
		
		if (mKeywordsDir.exists() != true) {
			mKeywordsDir.mkdirs();
		}
		
		checkDir("init");
		KimiDebug.Log("data directory is " + mSubDirFullPath.getPath());
	}
	
	/**
	 * Compares canonical paths, and the result must start with the base plus a separator. Example:
	 * "../favorites" resolves to .garnemex/favorites and is rejected. "." resolves to the base
	 * itself and is rejected too.
	 */
	private File resolveItemDir(String id){
		File dirFile = new File(mSubDirFullPath,id);
		try {
			String base = mSubDirFullPath.getCanonicalPath();
			String path = dirFile.getCanonicalPath();
			if(!path.startsWith(base + File.separator)){
				throw new IllegalArgumentException("invalid item id: " + id);
			}
		} catch (IOException e) {
			// Canonicalization failures also become IllegalArgumentException, so callers face one
			// unchecked type.
			throw new IllegalArgumentException("invalid item id: " + id, e);
		}
		return dirFile;
	}
	
	private void checkDir(String id){
		File f = resolveItemDir(id);
		if(!f.exists()){
			f.mkdirs();
		}
	}
	
	public void deleteItemById(String uniqueId){
		File itemHomeDir  = getDirByIdWithoutCreate(uniqueId);
		// deleteDir empties the folder first, because delete removes only empty folders.
		// hasDeleted later reports whether this worked.
		deleteDir(itemHomeDir);
		boolean deleted = itemHomeDir.delete(); 
		KimiDebug.Log(itemHomeDir.getPath() + " deleted=" + deleted);
	}
	
	/**
	 * A plain delete succeeds only for files or empty folders. Otherwise it removes the children,
	 * sub folders included, and leaves the folder itself to the caller. It returns true even if a
	 * child delete fails.
	 */
	private boolean deleteDir(File dir){
		if(!dir.exists()) return true;
		if(dir.delete()){
			return true;
		} 

		File[] files = dir.listFiles();
		for(File f : files){
			if(f.isDirectory()){
				// Recursion empties the subfolder so that the delete that follows can succeed.
				deleteDir(f);
				f.delete();
			} else if(f.isFile()){
				f.delete();
			} else {
				KimiDebug.Log("This is not a file or folder!");
				// Stops at the first entry that is neither a file nor a folder, leaving later
				// siblings in place.
				return false;
			}
		}

		return true;
	}
	
	public boolean hasDeleted(String uniqueId){
		File folder = getDirByIdWithoutCreate(uniqueId);
		return !folder.exists();
	}
	
	/**
	 * Creates the item folder but not the file itself.
	 */
	public File getAdjustedFileById(String naturalID){
		checkDir(naturalID);
		File dirFile = resolveItemDir(naturalID);
		return new File(dirFile,ITEM_FILE_ADJUSTED);
	}
	
	public File getDirById(String naturalID){
		checkDir(naturalID);
		File dirFile = null;
		if(mSubDirFullPath != null){
			dirFile = resolveItemDir(naturalID);
			dirFile.mkdirs();
		}
		return dirFile;
	}
	
	public File getKeywordsDIR(){
		return mKeywordsDir;
	}
	
	/**
	 * Validates the id without creating anything on disk.
	 */
	public File getDirByIdWithoutCreate(String naturalID){
		File dirFile = resolveItemDir(naturalID);
		return dirFile;
	}
	
	public File getImgDirById(String uniqueId){
		checkDir(uniqueId);
		File dirFile = null;
		if(mSubDirFullPath != null){
			dirFile = new File(resolveItemDir(uniqueId),ITEM_FILE_IMG_FOLDER);
			dirFile.mkdirs();
		}
		return dirFile;
	}
	
	public File getImgDirByIdWithoutCreate(String uniqueId){
		KimiDebug.Log("dataId=" + uniqueId);
		File dirFile =new File( resolveItemDir(uniqueId),ITEM_FILE_IMG_FOLDER);
		return dirFile;
	}
	
	public File getOriginalFileById(String naturalId){
		checkDir(naturalId);
		return new File(resolveItemDir(naturalId),ITEM_FILE_ORIGINAL);
	}
	
	public File getFavoriteDir(){
		return mFavoriteDir;
	}
	
	public File getItemDir(){
		return mSubDirFullPath;
	}
	
	public final static String KEY_WORDS_BITMAP_NAME = "keywords.png";
	
	/**
	 * A non-empty adjusted file always replaces the body. Otherwise an already set body is kept
	 * and READ_BODY_SUC returned. Only when the body is null is the original file tried. The empty
	 * adjusted marker written by ItemsProcessHandler fails the length check and falls through.
	 * Each call also creates the item folder.
	 */
	public int readBody(DataItem item){
		int ret = READ_BODY_SUC;
		File adjustedFile = getAdjustedFileById(item.dataId);
		File originalFile = getOriginalFileById(item.dataId);
		if(adjustedFile.exists() && adjustedFile.isFile() && adjustedFile.length()>0){
			//has adjusted file,use it!
			item.body = Utils.readSimpleFile(adjustedFile);
		}else if( item.body == null){ //we had read body for item yet?
			if(originalFile.exists() && originalFile.isFile() && originalFile.length()>0){
				//has original file ,use it!
				item.body = Utils.readSimpleFile(originalFile);
			} else{
				//no original files,we will not read any body for item try to read again later!
				KimiDebug.Log("read body for '" + item.dataId + "', but files are not yet synced");
				if(!ContextUtils.isSdcardAvaiable()){
					ret = READ_BODY_NO_SDCARD;
				} else{
					ret = READ_BODY_DELETED;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes the original file only when it is absent, so an existing copy is never overwritten.
	 * item.body must be non-null, and it is encoded with the platform charset.
	 */
	public void saveBody(DataItem item){
		File originalFile = getOriginalFileById(item.dataId);
		if(!originalFile.exists()){
			Utils.writeSimpleFile(originalFile,item.body.getBytes());
		}
		// The item is processed later on the handler's thread.
		getItemsProcessHandler().addObject(item);
	}

	
	
	
	/********** static ************/
	
	public static FileHelper getItemFileHelper(){
		return mItemFileHelper;
	}

	public static FileHelper getFavoriteFileHelper(){
		return mFavoriteFileHelper;
	}
	
	private static void setItemFileHelper(FileHelper fh){
		mItemFileHelper = fh;
	}
}
