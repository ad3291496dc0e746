package com.evtator.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.evtator.global.ProguadSkipInterface;
import com.google.gson.Gson;
import com.evtator.plugin.DataItem;
import com.evtator.service.FileHelper;
import com.evtator.utils.KimiDebug;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

public class ReaderItem extends DataItem implements ProguadSkipInterface,Serializable{
	private static final long serialVersionUID = 1L;
	
	public String author;
	public String detail;
	public String link;
	public String protocol;
	public long timestamp;
	public String title;
	public String feed_title;
	
	int mThumbWidth = 120;
	int mThumbHeight = 120;

	ReaderItem(DataItem t) {
		copyFrom(t);
	}
	@Override
	public void copyFrom(DataItem t) {
		super.copyFrom(t);
		dataId = t.dataId;
		type = t.type;
		flags = t.flags;
		body = t.body;
	}
	/**
	 * The article title in an item's stored body, or null when the body can't be read or is no
	 * article.
	 */
	public static String titleOf(DataItem item) {
		DataItem copy = item.clone();
		if (FileHelper.getItemFileHelper().readBody(copy) != FileHelper.READ_BODY_SUC) {
			return null;
		}
		try {
			return new Gson().fromJson(copy.body, ReaderItem.class).title;
		} catch (Exception e) {
			return null;
		}
	}
	public String toString(){
		return "ReaderItem [author="+author+", detail="+detail+", link="+link+", protocol="+protocol+", timestamp="+timestamp+", title="+title+", feed_title="+feed_title+"]";
	}
	
	private void getCroppedThumb(){
		int width = 0;
		int height = 0;
		double widthScale = width*1.0/mThumbWidth;
		double heightScale = height*1.0/mThumbHeight;
		
		double scale = 1.0;
		if(widthScale > heightScale){
			scale = heightScale;
		}else{
			scale = widthScale;
		}
		
		Rect srcRect;
		if(!(scale > 1.0 && widthScale/heightScale < 2 && heightScale/widthScale < 2)){
			if(scale == widthScale){
				//vertical image, take the top part
				int rectHeight = (int) (mThumbHeight * scale);
				srcRect = new Rect(0,0,width,rectHeight);
				
			}else if(scale == heightScale){
				//horizontal image, take the middle part
				int rectWidth = (int) (mThumbWidth * scale);
				int left = (width - rectWidth)/2;
				srcRect = new Rect(left,0,rectWidth,height);
			}
		}
	}
	
	/**
	 * get the keywords picture of the item
	 * @return
	 * 		null if the picture does not exist
	 */
	public Bitmap getKeywordsBitmap(){
		File keywordsDir = FileHelper.getItemFileHelper().getKeywordsDIR();
		File keyworkPic = new File(keywordsDir,"keywords.png");
		if(keyworkPic.exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(keyworkPic.getPath(), options);
			return bitmap;
		}
		return null;
	}
	
	/**
	 * get one image in img folder, return an image bitmap thumb 
	 * @return
	 * 		null if error occurred
	 */
	public Bitmap getCoverPic() {
		int picSize = 300;
		return getThumbBitmap(picSize,picSize);
	}
	
	/**
	 * get one image in img folder, return an image bitmap thumb 
	 * @return
	 * 		return the first image in the array
	 */
	public Bitmap getThumbBitmap(int thumbWidth,int thumbHeight) {
		mThumbWidth = thumbWidth;
		mThumbHeight = thumbHeight;
		File imgFolder = FileHelper.getItemFileHelper().getImgDirByIdWithoutCreate(this.dataId);
		Bitmap bitmap = null;
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				boolean result = false;
				String name = pathname.getName();
				if(name.endsWith(".jpg") || name.endsWith(".bmp") || name.endsWith(".png") || name.endsWith(".jpeg")){
					result = true;
				}
				return result;
			}
		};
		File[] picFiles = imgFolder.listFiles(fileFilter );
		if(!imgFolder.exists()){
			KimiDebug.Log("Folder not exsit!");
		}else if(picFiles.length < 1){
			KimiDebug.Log("No image file in the folder !");
		}else{
			KimiDebug.Log("There are "+picFiles.length+" pics for item "+this.dataId);
			bitmap = getScaledBitmap(picFiles[0].getPath());
		}
		
		return bitmap;
	}
	
	/**
	 * get a thumb with the current thumb size
	 * @return
	 */
	public Bitmap getThumbBitmap() {
		return getThumbBitmap(mThumbWidth,mThumbHeight);
	}
	
	private Bitmap getScaledBitmap(String pathString){
		KimiDebug.Log("get Scaled Bitmap from "+pathString);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(pathString, options );
		int scale = getScale(options.outHeight,options.outWidth);
		options.inSampleSize = scale;
		KimiDebug.Log("final bitmap size [ "+options.outHeight+","+options.outWidth+"], scale="+scale);
		options.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(pathString, options );
		return bmp;
	}


	private int getScale(int height, int width) {
		int scale = 1;
		while(height*width > mThumbHeight*mThumbWidth){
			scale=scale*2;
			height = height/2;
			width = width/2;
		}
		return scale;
	}
}
