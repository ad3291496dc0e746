/*
 * Hosts a paged reader. A bound sync service supplies data items, each wrapped in a page container
 * and laid out in a horizontally switching gallery of web views. Around it sit a next button, a
 * scaled-down mode with a like/dislike menu, and a popup share menu. On the first launch after
 * each version change a four-page image guide covers the gallery until the user swipes or clicks
 * through it; later launches fade the gallery straight in. The gallery is first filled once the
 * service connects and reports cached or server data, and each finished page switch tops up
 * containers and tells the service and id list which item is current. Launch and read counts live
 * in static fields mirrored to shared preferences, which onCreate must set before anything reads
 * them.
 */
package com.evtator.global;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtator.plugin.DataItem;
import com.evtator.plugin.Plugin;
import com.evtator.service.FileHelper;
import com.evtator.service.ServiceBinder;
import com.evtator.service.ServiceHelper;
import com.evtator.service.SyncService;
import com.evtator.share.SendToWXActivity;
import com.evtator.share.ShareUtil;
import com.evtator.utils.AnalysisUtils;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.IdList;
import com.evtator.utils.KimiDebug;
import com.garnemex.reader.R;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registered as the next button's click and long-click listener, the gallery's touch interceptor
 * and the service's sync callback.
 */
public class KimiActivity extends ActionBarActivity implements View.OnClickListener, SyncService.SyncCallback, WebViewGallery.InterceptCallback, View.OnLongClickListener{
	final static String TAG = "KimiActivity";
	/**
	 * Reasons accepted by showExceptionView, each picking the message it shows.
	 */
	private static final int REASON_NULL = 1;
	private static final int REASON_NULL_LOADING_PENDING = 2;
	private static final int REASON_SDCARD_NOT_AVAILABLE = 3;
	private static final int REASON_NO_NETWORK = 4;
	/**
	 * Window in milliseconds within which a second back press sends the task to the background
	 * instead of showing the exit toast again.
	 */
	private static final long EXIT_CONFIRM_DELAY = 2000;
	
	private FrameLayout mMainLayout;
	private MainPopupWindowMenu mPopupWindow;
	private WebViewGallery mGallery;
	KimiUpdate mKimiUpdate;
	// next button
	private View mNextView;
	ImageView guide1, guide2;

	/**
	 * Cache of the current page's plugin, overwritten on each getCurrPlugin call that finds a
	 * non-empty gallery.
	 */
	private Plugin mCurrPlugin;
	private ServiceConnection mServiceConnection;

	// content contentWidth and contentHeight
	public static int contentWidth = 0;
	/**
	 * Height left for page content once the status bar and the next-button image are taken off;
	 * set in onCreate and read by getScaledMenu, and static so other classes see the same value.
	 */
	public static int contentHeight = 0;

	private static int screenWidth = 0;
	private static int screenHeight = 0;

	private SyncService mService;
	/**
	 * Static and handed out through getPrefs; null until onCreate calls setPrefs.
	 */
	private static SharedPreferences mPrefs;

	/**
	 * While true, showToast shows nothing and onPressMenuKey swallows the key without opening the
	 * popup.
	 */
	public static boolean isInInit = true; //标记Activity进入初始化流程
	public static boolean User_guide_showing = false;  //标记入门导航是否在显示
	public static int read_count = 0;   //标记历史阅读过的文章计数
	/**
	 * Launches already recorded under the current PREFS_BOOT_TIMES key; 0 means the guide is
	 * shown.
	 */
	public static int boot_times = 0;
	/**
	 * onCreate appends the version code, so each app version counts launches under its own key,
	 * for example boot_times_12 for version code 12.
	 */
	public static String PREFS_BOOT_TIMES = "boot_times_";
	public static String PREFS_READ_COUNT = "read_count";

	/**
	 * Intrinsic height of the button background image, used to lift the scaled menu above the
	 * space freed by shrinking.
	 */
	private int menu_height;
	
	/**
	 * Order matters here: the boot-times key is finalized and preferences are set before
	 * showUserGuideWhenFisrtBoot reads them, and the gallery is hidden before the guide can cover
	 * it. isInInit stays true until the end, so toasts raised meanwhile are dropped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isInInit = true;
		
		try {
			  PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
			  int version= pi.versionCode;
			  String v_str= Integer.toString(version);
			  // The key is static, so without the endsWith check a second onCreate in the same
			  // process would append the version twice.
			  if(!PREFS_BOOT_TIMES.endsWith(v_str) ){ //判断本次是否为升级启动
				  PREFS_BOOT_TIMES += version;
			  }
		  } catch (PackageManager.NameNotFoundException e) {
		     e.printStackTrace();
		  }
		//计算显示区域大小
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Status bar height is estimated as 25 dp converted to pixels: at 320 dpi that is 25 * 2.0
		// = 50 pixels.
		int statusBarHeight = (int) (25 * (metric.densityDpi / 160.0));
		int next_height = this.getResources().getDrawable(R.drawable.btn_banner_normal).getIntrinsicHeight();
		
		screenWidth = metric.widthPixels;
		screenHeight =  metric.heightPixels;
		contentWidth = screenWidth;
		// Example: a 1920-pixel-high screen at 480 dpi (status bar 75) with a 120-pixel next image
		// leaves 1920 - 75 - 120 = 1725.
		contentHeight = screenHeight - statusBarHeight - next_height;
		
		menu_height = this.getResources().getDrawable(R.drawable.btn_bg).getIntrinsicHeight();
		
		KimiDebug.Log("onCreate,contentWidth=" + contentWidth + ",contentHeight=" + contentHeight+",statusBarHeight=" + statusBarHeight+",next_height="+next_height);
		
		setContentView(R.layout.kimi_main);
		
		//初始化下拉菜单窗口
		mPopupWindow = new MainPopupWindowMenu(this);
		
		mMainLayout = (FrameLayout)findViewById(R.id.kimi_main_content);
		mNextView = findViewById(R.id.kimi_next);
		mGallery = (WebViewGallery)findViewById(R.id.gallery_webview);
		mGallery.setInterceptCallback(this);
		// View.setAlpha exists only from Honeycomb; older releases use the helper library's
		// equivalent, a pattern repeated throughout.
		if(VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB){
			mGallery.setAlpha(0f); //隐藏Gallery View，显示入门导航
		}else{
			ViewHelper.setAlpha(mGallery, 0f);
		}
		setPrefs(getSharedPreferences("kimi_sp", Context.MODE_PRIVATE));

		// The action bar stays hidden until the menu key shows it; onIntercept hides it again on
		// the next touch.
		getSupportActionBar().hide();
		
		/* 绑定服务 */
		bindService();
		mKimiUpdate = new KimiUpdate(this);
		mKimiUpdate.registerDownloadReceiver();  //注册应用下载完成后的广播
		
		//Init Analysis SDK
		AnalysisUtils.init(this);
		
		// If the Activity is re-initialized after previously being shut down then attempt to restore state
		if (savedInstanceState != null) {
			KimiDebug.Log("onCreate, trying to restore last state...");
			savedInstanceState.getParcelable("last_data");
		}
		
		showUserGuideWhenFisrtBoot();
		KimiDebug.Log("activity lifecycle , onCreate");
		isInInit = false;
	}

	/**
	 * Loads both counters, then either mounts the image guide over the layout or, when this
	 * version has launched before, finishes straight away. User_guide_showing is set first, so
	 * toasts stay silent while the guide is up.
	 */
	private void showUserGuideWhenFisrtBoot(){
		boot_times = getPrefs().getInt(PREFS_BOOT_TIMES, 0);
		read_count = getPrefs().getInt(PREFS_READ_COUNT, 0);
		KimiDebug.Log("you have read "+read_count+" pages already! ["+PREFS_READ_COUNT+"]="+read_count);
		
		User_guide_showing = true;
		//本次升级后首次启动，则显示新手导航
		if(boot_times == 0){
			viewPager = new ViewPager(this);
			// Until the second-to-last guide page, the next button only advances the pager one
			// page with animation.
			mNextView.setOnClickListener(nextTofling);
			viewPager.setAdapter(new ViewPagerAdapter(this));
			viewPager.setOnPageChangeListener(onPageChangeListener);
			mMainLayout.setBackgroundResource(R.drawable.f_bg);
			mMainLayout.addView(viewPager);
		}else{
			onUserGuideFinished();
		}
	}
	
	/**
	 * Ends the guide if one was mounted, fades the gallery in over a second and shows the first
	 * reading hint. It then hands the next button to this activity's click and long-click handlers
	 * and records one more launch under the version's key. Reached from the guide's last page,
	 * from its finishing button, or directly on later launches.
	 */
	private void onUserGuideFinished(){
		KimiDebug.Log("onUserGuideFinished ");
		User_guide_showing = false;
		if(viewPager != null){
			AlphaAnimation disapearAnimation = new AlphaAnimation( 1f, 0f );
			disapearAnimation.setDuration(500);
			viewPager.startAnimation(disapearAnimation );
			mMainLayout.removeView(viewPager);
			mMainLayout.setBackgroundResource(R.drawable.img_bg);
		}
		//show mGallery with animation
		if(mGallery != null){
			KimiDebug.Log("show mGallery animation");
			AlphaAnimation showAnimation = new AlphaAnimation( 0f, 1f);
			showAnimation.setDuration(1000);
			if(VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB){
				mGallery.setAlpha(1f); //显示Gallery View
			}else{
				ViewHelper.setAlpha(mGallery, 1f);
			}
			mGallery.startAnimation(showAnimation );

			//设置已阅读数（包括新手导航第一页）
			onPageSwitchListener(read_count+1);  
		}
		//设置下一页按钮点击及长按事件监听
		mNextView.setOnClickListener(this);
		mNextView.setOnLongClickListener(this);
		
		KimiDebug.Log("you have started "+boot_times+" times already! ["+PREFS_BOOT_TIMES+"]="+boot_times);
		// commit writes synchronously; the incremented count makes the guide branch skip on the
		// next launch of this version.
		getPrefs().edit().putInt(PREFS_BOOT_TIMES, (boot_times+1)).commit();
	}
	
	/**
	 * Builds the gallery around the id list's current position: four containers are fetched going
	 * backward and added at the front, three going forward are added at the end, then the
	 * callbacks are wired and the gallery snaps to its current index. Called when the service
	 * first reports data or when next is pressed on an empty gallery.
	 */
	private void initViewPager(){		
		/* 初始化Gallery View */
		for (int i = 0; i < 4; i++) {
			mGallery.addFirst(getPrevContainer());
		}
		for (int i = 0; i < 3; i++) {
			mGallery.addLast(getNextContainer());
		}
		
		mGallery.setWebviewSwitchCallback(new WebViewGallery.WebviewSwitchCallback() {
			// Four directional animations, loaded once for this callback and reused: the outgoing
			// menu slides away while the incoming one slides in from the side the user is moving
			// from.
			Animation r2m = AnimationUtils.loadAnimation(KimiActivity.this, R.anim.scale_menu_r2m);
			Animation m2r = AnimationUtils.loadAnimation(KimiActivity.this, R.anim.scale_menu_m2r);
			Animation l2m = AnimationUtils.loadAnimation(KimiActivity.this, R.anim.scale_menu_l2m);
			Animation m2l = AnimationUtils.loadAnimation(KimiActivity.this, R.anim.scale_menu_m2l);
			
			@Override
			public void onWebviewSwitchStart(boolean isNext, boolean animation, boolean isUserAction) {
				//show new Scaled Menu with animation
				if(mGallery.getScale() < 1f){
					KimiDebug.startTimer();
					View oldView = menuView;
					View newView = getScaledMenu(mGallery.getCurContainer().getDataItem());
					
					if(animation){
						oldView.setAnimation(null);
						// The old menu leaves while the new one comes in.
						if(isNext){
							oldView.startAnimation(m2l);
							newView.startAnimation(l2m);
						}else{
							oldView.startAnimation(m2r);
							newView.startAnimation(r2m);
						}
					}
					
					// The new menu is added before the old one is removed, so the frame never
					// lacks a menu in between.
					mMainLayout.addView(newView);
					mMainLayout.removeView(oldView);
					
					menuView = newView;
					KimiDebug.printRunTime("startAnimation");
				}
			}
			
			@Override
			public void onWebviewSwitchEnd(boolean shouldAddNewItem,final boolean isNext, final boolean isUserAction) {
				KimiDebug.Log("onWebviewSwitch,isNext="+isNext+",rest items="+mGallery.getRightPageCount()+",shouldAddNewItem="+shouldAddNewItem);
				KimiDebug.startTimer();
				//添加新的DataItem
				IdList mIdList = getService().getIdList();
				if(isNext){						
					if(isUserAction)
						AnalysisUtils.onEvent(KimiActivity.this, AnalysisUtils.STATIC_NEXT,  mGallery.getContainer(mGallery.getCurIndex()-1)==null?"":mGallery.getContainer(mGallery.getCurIndex()-1).getDataItem()==null?"":mGallery.getContainer(mGallery.getCurIndex()-1).getDataItem().dataId);
					int i=0;
					// At most two containers are appended per switch. This happens only while the
					// gallery asks for new items, has fewer pages to its right than its threshold,
					// and the id list still holds items to the right. With none left in the id
					// list, the loop still makes its two counted passes but adds nothing.
					while(i++ < 2 && shouldAddNewItem && mGallery.getRightPageCount() < WebViewGallery.MIN_COUNT_TO_ADD_NEW_ITEM){
						if (getService().getIdList().getRightItemCount() > 0) { //右侧还有Item
							mGallery.onPageSwitch( getNextContainer(), isNext);
						}
					}
				}else{
					if(isUserAction)
						AnalysisUtils.onEvent(KimiActivity.this, AnalysisUtils.STATIC_PREV,  mGallery.getContainer(mGallery.getCurIndex()+1)==null?"":mGallery.getContainer(mGallery.getCurIndex()+1).getDataItem()==null?"":mGallery.getContainer(mGallery.getCurIndex()+1).getDataItem().dataId);
					int i=0;
					// Mirror of the forward case, prepending up to two containers on the left.
					while(i++ < 2 && shouldAddNewItem && mGallery.getLeftPageCount() < WebViewGallery.MIN_COUNT_TO_ADD_NEW_ITEM){
						if (getService().getIdList().getLeftItemCount() > 0) { //左侧还有Item
							mGallery.onPageSwitch( getPrevContainer(), isNext);
						}
					} 
				}
				
				// Only forward user moves count as reads, so programmatic snaps and backward
				// swipes leave the counter unchanged; the count is stored at once and fed to the
				// hint logic.
				if(isUserAction && isNext){
					read_count++;
					getPrefs().edit().putInt(PREFS_READ_COUNT, read_count).commit();
					onPageSwitchListener(read_count+1);
				}
				
				DataItem dataItem = mGallery.getCurContainer().getDataItem();
				KimiDebug.Log("onPageSwitch, dataItem="+dataItem.dataId);
				// Service and id list both track the page now shown, so later next and prev calls
				// continue from here.
				getService().setCurrentDataItem(dataItem);
				mIdList.setCurrentId(dataItem.dataId);
				// Re-enables the next button that onClick disabled when this switch began.
				mNextView.setEnabled(true);
				supportInvalidateOptionsMenu(); // the action bar's menu follows the page
				
				KimiDebug.printRunTime("onWebviewSwitchEnd");
			}
			
			@Override
			public void onWebviewSwitching(MotionEvent ev) {
				
			}
		});
		
		// 当用户点击或移动时调用此接口方法
        mGallery.setWebviewTouchCallback(new WebViewGallery.WebviewTouchCallback() {
			@Override
			public void onWebviewTouch(boolean isWebViewTouch) {		
				if((mNextView.getVisibility() == View.GONE && isWebViewTouch) || mNextView.getVisibility() == View.VISIBLE){
				}
			}
		});
        
        
        // Entering scaled mode inflates a menu for the current page's item and animates it in;
        // returning to full scale removes it.
        mGallery.setViewScaleCallback(new WebViewGallery.ViewScaleCallback() {
			@Override
			public void onViewScale(float scale) {
				KimiDebug.Log("setOnViewScaleListener,onViewScale to "+scale);
				if(scale < 1f){
					Animation animation = AnimationUtils.loadAnimation(KimiActivity.this, R.anim.scale_menu_show);
					menuView =  getScaledMenu(getCurrPlugin().getAttachedItem());
				    menuView.startAnimation(animation);
				    mMainLayout.addView(menuView);
				}else{
					mMainLayout.removeView(menuView);
				}
				
			}
		});
        
        mGallery.setErrorReportCallback(new WebViewGallery.ErrorReportCallback() {
			@Override
			public void onErrorReport(int code) {
				switch(code){
				// Only a missing next item gives the user feedback; other codes are logged.
				case WebViewGallery.ERROR_NO_NEXT_ITEM:
					showToast("你看的太快了！");
					break;
				default:
					KimiDebug.ERROR("Unknow Error code:"+code);
				}
					
			}
		});
        
        // Duration 0 with no animation jumps straight to the current index.
        mGallery.snapToScreen(mGallery.getCurIndex(), 0, false);
        // The first page is settled without a switch, so the service hears of it here.
        if (mGallery.getChildCount() != 0) {
            getService().setCurrentDataItem(mGallery.getCurContainer().getDataItem());
        }
	}
	 /**
	  * Non-null only once the guide was mounted in this activity; onUserGuideFinished checks it
	  * before removing the guide.
	  */
	 private ViewPager viewPager;
	 View.OnClickListener nextTofling =   
			    new View.OnClickListener() {   
			        @Override  
			        public void onClick(View v) {  
			        	viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
			        }   
			    };
		
	    /**
	     * Set on the second-to-last guide page, so tapping next there ends the guide instead of
	     * moving to the blank last page.
	     */
	    View.OnClickListener nextTofinish =   
			    new View.OnClickListener() {   
			        @Override  
			        public void onClick(View v) {  
			        	KimiDebug.Log("onClick next , enter the activity!");
			        	onUserGuideFinished();
			        }   
			    };
			    
	    ViewPager.OnPageChangeListener onPageChangeListener = new  ViewPager.OnPageChangeListener(){
		    @Override
			public void onPageScrollStateChanged(int arg0) {
			}
		    @Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int arg0) {
				KimiDebug.Log("onPageSelected ,arg0 ="+arg0);
				// With four pages, index 3 (the blank one) ends the guide, index 2 makes the
				// button finish it, and indexes 0 and 1 make it advance.
				if(arg0 >= viewPager.getAdapter().getCount()-1){
					KimiDebug.Log("enter the activity!");
					onUserGuideFinished();
				}else if(arg0 >= viewPager.getAdapter().getCount()-2){
					mNextView.setOnClickListener(nextTofinish);
				}else{
					mNextView.setOnClickListener(nextTofling);
				}
			}   
	    };	    
	
	/**
	 * Serves a fixed list of image views built once, one per resource id.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		  
		    ArrayList<View> mViews ;
		    public ViewPagerAdapter(Context context){
		    	super();
		    	// 最后一页为空白页，滑到此页即结束导航
		    	int[] resIds = new int[]{
		    			R.drawable.f_01,
		    			R.drawable.f_02,
		    			R.drawable.f_03,
		    			0
		    	};  
		    	
		    	ImageView[] guide = new ImageView[resIds.length];
		    	mViews = new ArrayList<View>();  
		        for (int i = 0; i < resIds.length; i++) {  
		        	guide[i] = new ImageView(KimiActivity.this);
		        	 // A zero id leaves the image view empty, giving the blank final page; the
		        	 // images are shown at 85% size.
		        	 if(resIds[i]!=0){ 
		        		 guide[i].setImageResource(resIds[i]);  
		        		 if(Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB){  
		        			  guide[i].setScaleX(0.85f); 
		        			  guide[i].setScaleY(0.85f); 
		        		}else{  
		        			ViewHelper.setScaleX(guide[i], 0.85f);
		        			ViewHelper.setScaleY(guide[i], 0.85f);
		        		}
		        	}  
		        	mViews.add(guide[i]);   
		        }  
		    	
		    }
		    
		    @Override  
		    public int getCount() {  
		        return mViews.size();  
		    }  
		  
		    @Override  
		    public boolean isViewFromObject(View view, Object o) {  
		        return view == o;  
		    }  
		    @Override  
		    public void destroyItem(ViewGroup container, int position, Object object)   {  
		        // The views are kept in mViews and reused, so the pager only detaches and
		        // reattaches them.
		        container.removeView(mViews.get(position));  
		      
		    }  
		   
		    @Override  
		    public Object instantiateItem(View container, int position) {  
		        View view = mViews.get(position);  
		        ((ViewPager) container).addView(view); 
		        return view;  
		    }  
		}

	/**
	 * Drives the reading hints by count: 1 shows the first bottom overlay, 6 replaces it with the
	 * second, 8 or more removes the second, and -1 removes both. Anything above 15 returns early,
	 * and other values change nothing. The parameter shadows the static read_count; callers pass
	 * read_count + 1 or -1.
	 */
	private void onPageSwitchListener(int read_count) {
		KimiDebug.Log("onPageSwitchListener , already readed "+read_count);
		if (read_count > 15) {
			return;
		} else if (read_count == -1) {
			if (guide1 != null) {
				mMainLayout.removeView(guide1);
				guide1 = null;
			}
			if (guide2 != null) {
				mMainLayout.removeView(guide2);
				guide2 = null;
			}
		}

		if (read_count == 1) {
			guide1 = new ImageView(this);
			if (Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				guide1.setAlpha(0.8f);
			} else {
				ViewHelper.setAlpha(guide1, 0.8f);
			}
			guide1.setBackgroundColor(Color.BLACK);
			guide1.setImageResource(R.drawable.f_guide_01);
			// Full width, natural height, pinned to the bottom of the frame above the gallery.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			mMainLayout.addView(guide1, lp);

		}else if(read_count == 6){
			if (guide1 != null) {
				mMainLayout.removeView(guide1);
				guide1 = null;
			}
			guide2 = new ImageView(this);
			if (Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				guide2.setAlpha(0.8f);
			} else {
				ViewHelper.setAlpha(guide2, 0.8f);
			}
			guide2.setBackgroundColor(Color.BLACK);
			guide2.setImageResource(R.drawable.f_guide_02);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			mMainLayout.addView(guide2, lp);
		}else if( read_count >= 8 && guide2 != null){
			mMainLayout.removeView(guide2);
			guide2 = null;
		}
	}

	/**
	 * The menu currently attached to the frame in scaled mode, swapped on each page switch.
	 */
	View menuView;
	/**
	 * Point at the buttons of the most recently built menu; likeOrDislike updates these.
	 */
	ImageButton btnLike, btnDislike ;
	/**
	 * Shared by every scaled menu; on older releases getScaledMenu writes the vertical offset into
	 * its top margin.
	 */
	FrameLayout.LayoutParams menuLayoutParams = new FrameLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
	/**
	 * Inflates a fresh like/dislike menu for one item and places it just above the area freed by
	 * scaling. It preselects the icons matching the item's flags and registers the menu for the
	 * context menu. Example: contentHeight 1000, scale 0.6 and menu_height 100 give a top of 1000
	 * * 0.4 - 100 = 300 pixels.
	 */
	private View getScaledMenu(DataItem item){
		KimiDebug.Log("initScaledMenu, item id="+item.dataId+",item flags="+item.flags);
		View menu = getLayoutInflater().inflate(R.layout.menu_scale, null);
		float menuY = contentHeight*(1f - mGallery.getScale()) - menu_height;
		if(Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB){
			menu.setY(menuY);
		}else{
			menuLayoutParams.topMargin = (int)menuY;
		}
		
		
		btnLike = (ImageButton) menu.findViewById(R.id.btn_like);
		btnDislike = (ImageButton) menu.findViewById(R.id.btn_dislike);
		if((item.flags & DataItem.FLAG_LIKE) > 0 ){ // like
			btnLike.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_selected));
		}
		if((item.flags & DataItem.FLAG_DISLIKE) > 0 ){ // dislike
			btnDislike.setImageDrawable(getResources().getDrawable(R.drawable.icon_dislike_selected));
		}
		menu.setLayoutParams(menuLayoutParams);
		registerForContextMenu(menu);
		return menu;
	}
	
	/**
	 * Asks the service for the following item and wraps it with its position in the id list;
	 * returns null when the service is not bound yet or has no next item.
	 */
	private WebviewContainer getNextContainer() {
		DataItem item = null;
		if (mService != null) {
			item = mService.next(true);
		}
		WebviewContainer next = null;
		if (item == null) {
			KimiDebug.Log("get Null data item !");
		} else {
			KimiDebug.Log(" addLast , data item ="+item.dataId);
			next = new WebviewContainer(this, item, getService().getIdList().getIndex(item.dataId));
		}
		return next;
	}

	/**
	 * Backward counterpart of getNextContainer, with the same null cases.
	 */
	private WebviewContainer getPrevContainer() {
		DataItem item = null;
		if (mService != null) {
			item = mService.prev();
		}
		WebviewContainer prev = null;
		if (item == null) {
			KimiDebug.Log("get Null data item !");
		} else {
			prev = new WebviewContainer(this, item, getService().getIdList().getIndex(item.dataId));
		}
		return prev;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the jump-to-latest entry is added; its id is one that onContextItemSelected routes.
		menu.setHeaderTitle(getString(R.string.menu_more));// 设置上下文菜单标题
		menu.add(0, ITEM_ID_Latest, 0, getString(R.string.menu_context_goToLatest));
	}
	/**
	 * Context menu ids handled in onContextItemSelected; any other id falls through to the
	 * superclass.
	 */
	public static final int ITEM_ID_Latest = 4096;
	public static final int ITEM_ID_First = 8192;
	public static final int ITEM_ID_FAVORITE = 16384;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean scuess = true;
        switch (item.getItemId()) {// 用户选择了不同的上下文菜单选项
        case ITEM_ID_First:
        	onMenuClickFisrtPage(null);
            break;
        case ITEM_ID_Latest:
        	onMenuClickLastestPage(null);
            break;
        default:
        	scuess = super.onContextItemSelected(item);
            break;
        }
        return scuess;
    }

	
	public void onClickPopupWindowMenuFavorite(View v) {
		KimiDebug.Log("onClick Popup Window Menu Favorite");
	}
	
	/**
	 * Opens another activity from the popup's settings entry, then closes the popup.
	 */
	public void onClickPopupWindowMenuSetting(View v) {
		KimiDebug.Log("onClick Popup Window Menu Setting");
		Intent mIntent = new Intent(KimiActivity.this, SendToWXActivity.class);
		startActivity(mIntent);
		mPopupWindow.dismiss();
	}
	
	
	/**
	 * The popup opens only while a plugin exists (see onPressMenuKey), so these share handlers act
	 * on that page's plugin and then close the popup.
	 */
	public void onClickShareToTimeline(View v) {
		KimiDebug.Log("onClick Popup Window Menu share to time line");
		getCurrPlugin().shareTo(ShareUtil.SHARE.Timeline);
		mPopupWindow.dismiss();
	}
	
	public void onClickShareToWechat(View v) {
		KimiDebug.Log("onClick Popup Window Menu share to wechat");
		getCurrPlugin().shareTo(ShareUtil.SHARE.Wechat);
		mPopupWindow.dismiss();
	}

    public void onClickShareWechatCollection(View v) {
        KimiDebug.Log("onClick Popup Window Menu share to sina");
        getCurrPlugin().shareTo(ShareUtil.SHARE.WechatCollection);
        mPopupWindow.dismiss();
    }

	public void onClickShareToQQ(View v) {
		KimiDebug.Log("onClick Popup Window Menu share to QQ");
	}
	
	public void onClickShareToQQZone(View v) {
		KimiDebug.Log("onClick Popup Window Menu share to QQ zone");
	}
	
	public void onClickShareToMore(View v) {
		KimiDebug.Log("onClick Popup Window Menu share to more");
		getCurrPlugin().shareTo(ShareUtil.SHARE.More);
		mPopupWindow.dismiss();
	}
	
	public void onClickShareCancle(View v) {
		KimiDebug.Log("onClick Popup Window Menu share cancle");
		mPopupWindow.dismiss();
	}
	
	/**
	 * The icons switch to the liked state at once. The flag is written only if not already set,
	 * and liking clears a dislike before the service stores the item. A repeat press shows the
	 * already-liked message and changes nothing.
	 */
	public void onMenuClickLike(View v){
		KimiDebug.Log("onClick onMenuClickLike");
		likeOrDislike(1);  //点赞按钮恒定为选中状态
		DataItem dataItem = getCurrPlugin().getAttachedItem();
		int strId = R.string.t_like;
		if((dataItem.flags & DataItem.FLAG_LIKE) > 0){//LIKE flag is set, cancle this action
			strId = R.string.t_like_already;
			showToast(strId);
		}else{	
			dataItem.setFlag(DataItem.FLAG_LIKE);
			dataItem.cancleFlag(DataItem.FLAG_DISLIKE);
			getService().modify(dataItem);
			showToast(strId);
		}	
	}
	
	/**
	 * Mirror of onMenuClickLike with the two flags swapped.
	 */
	public void onMenuClickDislike(View v){
		KimiDebug.Log("onClick onMenuClickDislike");
		likeOrDislike(-1); //点踩按钮恒定为选中
		DataItem dataItem = getCurrPlugin().getAttachedItem();
		int strId = R.string.t_dislike;
		if((dataItem.flags & DataItem.FLAG_DISLIKE) > 0){//DIS_LIKE flag is set, cancle this action
			strId = R.string.t_dislike_already;
			showToast(strId);
		}else{
			dataItem.setFlag(DataItem.FLAG_DISLIKE);
			dataItem.cancleFlag(DataItem.FLAG_LIKE);
			getService().modify(dataItem);
			showToast(strId);
		}	
	}
	
	public void onMenuClickShare(View v){
		KimiDebug.Log("onClick onMenuClickShare");
		 onPressMenuKey();
	 }
	
	public void onMenuClickMore(View v){
		KimiDebug.Log("onClick onMenuClickMore");
		// Opens the context menu registered on the scaled menu view.
		openContextMenu(v);
	}
	
	/**
	 * Restarts the gallery at the first id: the id list's current id is set and the gallery
	 * emptied. Three items before and four after are then fetched around it, and the gallery snaps
	 * there without animation.
	 */
	private void onMenuClickFisrtPage(Object obj){
		IdList idlist = getService().getIdList();
		String id = idlist.get(0);
		idlist.setCurrentId(id);
		mGallery.reset();
		for (int i = 0; i < 3; i++) {
			mGallery.addFirst(getPrevContainer());
		}
		for (int i = 0; i < 4; i++) {
			mGallery.addLast(getNextContainer());
		}
		mGallery.snapToScreen(mGallery.getCurIndex(), 0, false);
	}

	/**
	 * Jumps near the last visited item, three positions before it when it lies past index 3 (index
	 * 10 gives 7). If the gallery index for that id is below the current page's index, the gallery
	 * is rebuilt around it as in onMenuClickFisrtPage; otherwise it slides there over 1200 ms.
	 */
	public void onMenuClickLastestPage(View v){
		KimiDebug.Log("onClick onMenuClickLastestPage");
		IdList idlist = getService().getIdList();
		String lastVisitID = idlist.getLastVisitId();
		int lastvisit = idlist.lastIndexOf(lastVisitID);
		if(lastvisit > 3){  //取最后访问位置向左三个
			lastvisit -=3;
			lastVisitID = idlist.get(lastvisit);
		}
		int curIndex = idlist.getCurrentIndex();
		
		KimiDebug.Log("lastvisit="+lastvisit+",curIndex="+curIndex);
		idlist.setCurrentId(lastVisitID);
		int index = mGallery.indexOf(lastVisitID);
		
		if(index < mGallery.getCurIndex()){
			curIndex = idlist.getCurrentIndex();
			KimiDebug.Log("lastvisit id="+lastVisitID+",curIndex="+curIndex);
			/* 重新初始化Gallery View */
			mGallery.reset();
			for (int i = 0; i < 3; i++) {
				mGallery.addFirst(getPrevContainer());
			}
			for (int i = 0; i < 4; i++) {
				mGallery.addLast(getNextContainer());
			}
			
			
			mGallery.snapToScreen(mGallery.getCurIndex(), 0, false);
			mGallery.requestLayout();
		}else{
			mGallery.snapToScreen(index, 1200, true);
		}
		
	}
	/**
	 * Toasts are dropped during onCreate and while the guide is shown.
	 */
	private void showToast(String str){
		if(!isInInit && !User_guide_showing )
			Toast.makeText(KimiActivity.this, str, Toast.LENGTH_SHORT).show();
	}
	private void showToast(int id){
		if(!isInInit && !User_guide_showing )
			Toast.makeText(KimiActivity.this, getResources().getText(id), Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param like 1:like , -1:dislike
	 */
	private void likeOrDislike(int like){ 
		// Sets both icons together so exactly one of the two appears selected; any other value
		// only logs.
		switch(like){
		case 1:
			btnDislike.setImageDrawable(getResources().getDrawable(R.drawable.icon_dislike));
			btnLike.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_selected));
			break;
		case -1:
			btnDislike.setImageDrawable(getResources().getDrawable(R.drawable.icon_dislike_selected));
			btnLike.setImageDrawable(getResources().getDrawable(R.drawable.icon_like));
			break;
		default:KimiDebug.ERROR("No expected like value :" + like);
		}
	}
	/**
	 * The options menu belongs to the current page's plugin; without one the default menu is used.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getCurrPlugin() != null){
			return getCurrPlugin().onCreateOptionsMenu(menu);
		}else{
			KimiDebug.Log("onCreateOptionsMenu mCurrPlugin is null, do not show!");
			return super.onCreateOptionsMenu(menu);
		}
	}
	
	 @Override
	 public boolean onPrepareOptionsMenu ( Menu menu) {
		 if (getCurrPlugin() != null){
			 KimiDebug.Log("onPrepareOptionsMenu mCurrPlugin = "+getCurrPlugin().toString());
			 return getCurrPlugin().onPrepareOptionsMenu(menu);
		 }else{
			 KimiDebug.Log("onCreateOptionsMenu mCurrPlugin is null, do not show!");
			 return super.onPrepareOptionsMenu(menu);
		 }
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getCurrPlugin() != null){
			return getCurrPlugin().onOptionsItemSelected(item);
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A touch-down in the gallery hides the action bar; returning false leaves the event to the
	 * gallery.
	 */
	@Override
	public boolean onIntercept(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			ActionBar actions = getSupportActionBar();
			actions.hide();
		}
		
		return false;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(!mNextView.isEnabled()){
			// The too-fast toast only warns; the click is still processed below.
			showToast("你点的太快啦！");
		}
		// The current plugin sees the press first and may consume it. Otherwise an empty gallery
		// is built, or the gallery advances one page over 800 ms.
		if (id == R.id.kimi_next) {
			String dataId = "";
			if(getCurrPlugin() != null){
				dataId = getCurrPlugin().getAttachedItem().dataId;
			}
			AnalysisUtils.onEvent(this, AnalysisUtils.STATIC_NEXT, dataId);
			
			boolean isComsume = false;
			if (getCurrPlugin() != null) {
				isComsume = getCurrPlugin().onNextButtonClick();
			}
			
			if (isComsume) {
				KimiDebug.Log("onClick event is consumed by "+ getCurrPlugin().getClass().getSimpleName());
			}else if(mGallery.getChildCount() == 0){
				initViewPager();
			}else {
				// At the last page, an article that a later sync added is put after it, as a
				// switch does.
				if (mGallery.getRightPageCount() == 0 && getService().getIdList().getRightItemCount() > 0) {
					mGallery.onPageSwitch(getNextContainer(), true);
				}
				int cur = mGallery.getCurIndex();
				mGallery.snapToScreen(cur + 1, 800, true);
				// Disabled until onWebviewSwitchEnd re-enables it, so a new snap cannot start
				// while one is still running. At the last page no switch starts, so it stays on.
				mNextView.setEnabled(mGallery.getCurIndex() == cur);
			}
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 50 into the keywords directory, named by the current
	 * time in milliseconds. An existing file of that name is removed first, and IO errors are only
	 * printed.
	 */
	public static void saveBitmap(Bitmap bm) {  
		KimiDebug.Log("saveBitmap,bm"+bm);
	    FileHelper fh = FileHelper.getItemFileHelper();
	    File f = new File(fh.getKeywordsDIR(), System.currentTimeMillis() + ".jpg");  
	    if (f.exists()) {  
	        f.delete();  
	    }  
	    try {  
	        FileOutputStream out = new FileOutputStream(f);  
	        bm.compress(Bitmap.CompressFormat.JPEG, 50, out);  
	        out.close();
	        KimiDebug.Log("save key words file to "+f.getPath());
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    }  
	}
	
	/**
	 * Long-pressing next toggles between full scale and 0.6, clearing any reading hint first;
	 * returning true consumes the press so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		if(id == R.id.kimi_next){
			String dataId = "";
			if(getCurrPlugin() != null){
				dataId = getCurrPlugin().getAttachedItem().dataId;
			}
			AnalysisUtils.onEvent(this, AnalysisUtils.STATIC_NEXT_LONG_PRESS, dataId);
			float scale = 0.6f;
			if(mGallery.getScale() < 1f)
				scale = 1f;
			KimiDebug.Log("onLongClick,scale change to "+scale+" from "+mGallery.getScale());
			onPageSwitchListener(-1);
			mGallery.setScale(scale);
			return true;
		}
		
		return false;
	}

	@Override
	public void onServerResponsed() {
		KimiDebug.Log("onServerResponsed");
		
		if(!ContextUtils.isServerReachable(this)){
			KimiDebug.Log("server not Reachable");
		}else{
			autoFillPluginView(false);
		}
		
	
	}

	@Override
	public void onReadFromLocalCache() {
		KimiDebug.Log("onReadFromLocalCache");
		autoFillPluginView(true);
	}
	
	private void autoFillPluginView(boolean isLocalItem){
		// Posted to the UI thread because it builds views; a gallery whose current page already
		// has a plugin is left as it is.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(getCurrPlugin() != null){
					KimiDebug.Log("filled by some plugin, ignore showing");
					return;
				}
					
				initViewPager();
			}
		});
	}

	/**
	 * @return the mCurrPlugin, NULL if we have no plugin for current data item.
	 */
	public Plugin getCurrPlugin() {
		// Null when the gallery is missing or empty, or when the current container has no plugin;
		// otherwise the result is also cached in mCurrPlugin.
		if(mGallery != null && mGallery.getChildCount() != 0){
			mCurrPlugin = mGallery.getCurContainer().getPlugin();
			return mCurrPlugin;
		}
		return null;
	}

	/**
	 * Replaces everything in contentView with a centered gray message chosen by reason; an unknown
	 * reason leaves the text empty. The current plugin is told to drop its views.
	 */
	private void showExceptionView(int reason, ViewGroup contentView) {
		TextView tv = new TextView(this);
		switch (reason) {
		case REASON_NULL:
			tv.setText(R.string.no_next_item);
			break;
		case REASON_NULL_LOADING_PENDING:
			tv.setText(R.string.no_next_loading_pending);
			break;
		case REASON_SDCARD_NOT_AVAILABLE:
			tv.setText(R.string.no_sdcard);
			break;
		case REASON_NO_NETWORK:
			tv.setText(R.string.no_network);
			break;
		}
		
		tv.setTextSize(18);
		tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
		tv.setGravity(Gravity.CENTER);
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tv.setLayoutParams(lp);
		contentView.removeAllViews();
		if (getCurrPlugin() != null)
			getCurrPlugin().onDestroyViewPackage();
		contentView.addView(tv);
	}

	private void bindService() {
		// Binds only while no connection exists, creating the service if needed; mService stays
		// null until onServiceConnected, so callers of getService meet null until then.
		if (mServiceConnection == null) {
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					KimiDebug.Log("onServiceDisconnected");
					// The callback is cleared before the reference is dropped, so the service
					// stops calling into this activity.
					mService.setSyncCallback(null);
					mService = null;
				}

				@Override
				public void onServiceConnected(ComponentName arg0,
						IBinder service) {
					KimiDebug.Log("onServiceConnected");
					ServiceBinder binder = (ServiceBinder) service;
					mService = binder.getService();
					// The gallery is first built here, once the service is available to supply
					// items: setSyncCallback fills it through onReadFromLocalCache.
					mService.setSyncCallback(KimiActivity.this);
					mKimiUpdate.checkUpdate();
				}
			};
			Intent si = new Intent(this, SyncService.class);
			bindService(si, mServiceConnection, Context.BIND_AUTO_CREATE);

		}
	}

	private void unbindService() {
		if (mServiceConnection != null) {
			// Unbinding calls no onServiceDisconnected, so the callback is cleared here as it is there.
			if (mService != null)
				mService.setSyncCallback(null);
			unbindService(mServiceConnection);
			// Cleared so that a later bindService call would create a new connection.
			mServiceConnection = null;
		}
	}

	public SyncService getService() {
		// Null before the connection completes and after onServiceDisconnected.
		return mService;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If possible, save the last item displayed in a container in the case Kimi is shutdown by the System
		super.onSaveInstanceState(outState);
		if (getCurrPlugin() != null) {
			// Stored under the key that onCreate looks for when restoring.
			outState.putParcelable("last_data", getCurrPlugin().getAttachedItem());
		}
		KimiDebug.Log("activity lifecycle , onSaveInstanceState");
	}
	@Override
	protected void onStart() {
		KimiDebug.Log("activity lifecycle , onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		KimiDebug.Log("activity lifecycle , onResume");
		// The plugin lifecycle follows the activity: resumed here, paused in onPause.
		if (getCurrPlugin() != null)
			getCurrPlugin().onResumePackage();
		
		// Scaled mode does not survive leaving the activity; the gallery returns to full size.
		if(mGallery != null && mGallery.getScale() < 1f)
			mGallery.setScale(1f);

		// Tells the service through a command that the app is in the foreground; onPause sends the
		// background counterpart.
		ServiceHelper.sendCommand(this, "kimi.app.foreground");
		
		//埋点代码
		AnalysisUtils.onResume(this);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		KimiDebug.Log("activity lifecycle , onPause");
		if (getCurrPlugin() != null)
			getCurrPlugin().onPausePackage();

		// The service may not be bound yet.
		if (getService() != null)
			getService().onDestroyItem(null);// 清除掉所有变换item

		ServiceHelper.sendCommand(this, "kimi.app.background");
		
		//埋点代码
		AnalysisUtils.onPause(this);
		
	}
	
	@Override
	protected void onStop() {
		KimiDebug.Log("activity lifecycle , onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding and unregistering the download receiver balance bindService and
		// registerDownloadReceiver from onCreate.
		unbindService(); /* 取消绑定服务 */
		mKimiUpdate.unregisterDownloadReceiver();
		mKimiUpdate.dismissBlockDialog();
		KimiDebug.Log("activity lifecycle , onDestroy");
	}

	
	/**
	 * The time of the last back press that showed the exit toast; 0 before the first one.
	 */
	private long mLastDownTime = 0;
	
	/* 安卓主要按钮点击事件 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		// Every non-UP action (DOWN or MULTIPLE) goes through the key handlers. UP events of back
		// and menu return false without reaching super; other keys' releases reach the views.
		if (action != KeyEvent.ACTION_UP) {
			int keyCode = event.getKeyCode();
			boolean isComsume = false;
			switch (keyCode) {
			/* 后退按钮事件 */
			case KeyEvent.KEYCODE_BACK: {
				// onPressBackKey returns false on the first press, so that key-down still reaches
				// super.
				isComsume = onPressBackKey();
			}break;
			/* 菜单按钮事件 */
			case KeyEvent.KEYCODE_MENU: {
				isComsume = onPressMenuKey();
			}break;
			default:
				break;
			}
			if(!isComsume){
				return super.dispatchKeyEvent(event);
			}else 
				return isComsume;		
		}
		int keyCode = event.getKeyCode();
		return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU && super.dispatchKeyEvent(event);
	}
	
	/**
	 * Opens the bottom popup anchored to the next button and shows the action bar, but only when
	 * no popup is up and the current page has a plugin. During onCreate the key is consumed with
	 * no effect; otherwise an unmet condition returns false, so the key goes on to the default
	 * handling.
	 */
	public boolean onPressMenuKey(){    //响应物理Menu按钮
		KimiDebug.Log("onPress Menu Key");
		boolean isComsume = true;
		if(!isInInit){
			if ( mPopupWindow!= null && ! mPopupWindow.isShowing() && getCurrPlugin() != null ) {
				mPopupWindow.showAtLocation(findViewById(R.id.kimi_next), Gravity.BOTTOM, 0, 0);
				// The action bar above the popup holds the page plugin's options menu.
				supportInvalidateOptionsMenu();
				getSupportActionBar().show();
			} else {
				isComsume = false;
			}
		}
		return isComsume;
	}
	
	/**
	 * The first press records the time, shows the exit toast and returns false; a second press
	 * within 2000 ms sends the task to the back without finishing the activity and consumes the
	 * key. Example: presses at 10000 and 11500 ms differ by 1500, so the second backgrounds the
	 * app; a second press at 12500 instead shows the toast again.
	 */
	private boolean onPressBackKey(){
		KimiDebug.Log("onPress Back Key mLastDownTime="+mLastDownTime+",now="+System.currentTimeMillis());
		boolean isComsume = true;
		if (System.currentTimeMillis() - mLastDownTime < EXIT_CONFIRM_DELAY) {
			moveTaskToBack(true);
		} else {
			mLastDownTime = System.currentTimeMillis();
			Toast.makeText(this, R.string.t_exit_confirm, Toast.LENGTH_SHORT).show();
			isComsume = false;
		}
		return isComsume;
	}
		
	/**
	 * Static so other classes can read the preferences opened in onCreate; null before then.
	 */
	public static SharedPreferences getPrefs() {
		return mPrefs;
	}

	public static void setPrefs(SharedPreferences mPrefs) {
		KimiActivity.mPrefs = mPrefs;
	}

}
