/*
 * Shows a horizontal strip of WebView pages, one per WebviewContainer, that the user pages through
 * by dragging or flinging, and that can be zoomed out to show several shrunken pages at once.
 * mContainerList is kept in the same order as the child views, so one page index names both a
 * container and a child. curPage is that index, and each scroll target is curPage times one page
 * stride (scaled width plus getSpan). Touches reach onInterceptTouchEvent first, which takes over
 * horizontal drags; onTouchEvent then scrolls with the finger and on release calls snapToScreen,
 * which runs the Scroller, calls the plugin switch hooks and posts switch callbacks. Those
 * callbacks report when too few pages remain ahead, and the owner answers through onPageSwitch,
 * which adds a page at one end and trims the other.
 */
package com.evtator.global;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Scroller;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.evtator.utils.KimiDebug;
import com.nineoldandroids.view.ViewHelper;

import java.util.LinkedList;

public class WebViewGallery extends ViewGroup {

	/**
	 * onPageSwitch trims the opposite end only while the child count is above this, and removes at
	 * most two pages per call, so the count can stay above it after one call.
	 */
	public static final int MAX_VIEW_SIZE = 7;

	/**
	 * Fling speed in pixels per second (the tracker is read with a 1000 ms unit) that a release
	 * must pass to move one page, however far the strip was dragged.
	 */
	public static int SNAP_VELOCITY = 400;

	/**
	 * A switch end asks the owner for a new page when fewer than this many pages lie on the side
	 * moved toward; trimming only removes pages from a side holding more than this.
	 */
	public static int MIN_COUNT_TO_ADD_NEW_ITEM = 3;

	/**
	 * Passed to ErrorReportCallback when a user snap aims past the last page.
	 */
	public static final int ERROR_NO_NEXT_ITEM =1;
	
	private int curPage = 0;

	private Scroller mScroller = null;

	private final static int TOUCH_STATE_REST = 0;

	private final static int TOUCH_STATE_SCROLLING = 1;

	/**
	 * REST leaves touches to the pages; SCROLLING means this gallery has taken the gesture as a
	 * horizontal drag.
	 */
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop = 10;
	/**
	 * Last finger position. onInterceptTouchEvent sets it only on ACTION_DOWN, so its differences
	 * there are measured from the down point, while onTouchEvent moves it on every ACTION_MOVE.
	 */
	private float mLastionMotionX = 0;
	private float mLastionMotionY = 0;
	private boolean shouldShowNav = true;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * Set once a move is mostly vertical; it then blocks the horizontal drag check until the next
	 * down, up or cancel.
	 */
	private boolean mIsScollingH;
	float donwX;

	/**
	 * Page size in pixels, read once from KimiActivity when this class is loaded and shared by all
	 * instances; every layout and scroll calculation uses it.
	 */
	static int w = KimiActivity.contentWidth;

	static int h = KimiActivity.contentHeight;

	/**
	 * Kept in step with the child views: each add or remove below changes both, so list index i is
	 * child i.
	 */
	protected LinkedList<WebviewContainer> mContainerList = new LinkedList<WebviewContainer>();

	private WebviewSwitchCallback mWebviewSwitchCallback;

	private WebviewTouchCallback mWebviewTouchCallback;

	private ViewScaleCallback mViewScaleCallback;

	private ErrorReportCallback mErrorReportCallback;

	private InterceptCallback mInterceptCallback;

	private Context mContext;
	
	/**
	 * One fade-in shared by every page added through addWebViews.
	 */
	AlphaAnimation showAnimation;

	public interface WebviewSwitchCallback {

		void onWebviewSwitchStart(boolean isNext, boolean isAnimated, boolean isUserAction);

		void onWebviewSwitching(MotionEvent event);

		void onWebviewSwitchEnd(boolean shouldAdd, boolean isNext, boolean isUserAction);

	}

	public interface WebviewTouchCallback {

		void onWebviewTouch(boolean touching);

	}

	public interface ViewScaleCallback {

		void onViewScale(float scale);

	}

	public interface ErrorReportCallback {

		void onErrorReport(int errorCode);

	}
	
	public interface InterceptCallback {
		boolean onIntercept(MotionEvent event);
	}

	public WebViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mScroller = new Scroller(mContext);

		showAnimation = new AlphaAnimation(0,1);
		showAnimation.setDuration(1000);

	}

	/**
	 * Returns the position of the first container whose dataId matches ignoring case, or -1; that
	 * position is also the child index.
	 */
	public int indexOf(String dataId) {
		for (int i = 0; i < mContainerList.size(); i++) {
			WebviewContainer webviewContainer = mContainerList.get(i);
			if (webviewContainer.getDataItem().dataId.equalsIgnoreCase(dataId)) {
				return i;
			}
		}
		return -1;
	}

	private boolean addWebViews(WebviewContainer wv) {
		return addWebViews(wv, -1);
	}

	/**
	 * Adds the container's WebView as a child and records the container at the same end of the
	 * list. Returns false and changes nothing when the item is null, has no plugin, has a dataId
	 * already listed, or its WebView already has a parent. Callers here pass only -1 (append) or 0
	 * (prepend).
	 */
	private boolean addWebViews(WebviewContainer wv, int index) {
		// An item whose type has no enabled plugin has no page to show, so it is left out.
		if (wv != null && wv.getPlugin() != null) {

			// This duplicate check compares dataId case-sensitively, while indexOf ignores case.
			for (int i = 0; i < mContainerList.size(); i++) {
				WebviewContainer wvc = mContainerList.get(i);
				if (TextUtils.equals(wvc.getDataItem().dataId, wv.getDataItem().dataId)) {
					KimiDebug.ERROR("addWebViews , this item is already in list :" + wv.getDataItem().dataId );
					return false;
				}
			}

			WebView webView = wv.getWebView();
			if (webView.getParent() == null) {
				webView.setOnTouchListener(webviewListener);
				webView.setOnLongClickListener(webviewlongclickClickListener);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					// Scaling pivots on the bottom centre of a page, so a zoomed-out page shrinks
					// toward its bottom edge.
					webView.setPivotY(h);
					webView.setPivotX(w / 2);
					webView.setScaleX(getScale());
					webView.setScaleY(getScale());
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}else {
					ViewHelper.setScaleX(webView, getScale());
					ViewHelper.setScaleY(webView, getScale());
				}
				
				webView.setAnimation(showAnimation);

				if (index == -1) {
					addView(webView);
					mContainerList.addLast(wv);

				} else if (index == 0) {
					addView(webView, index);

					mContainerList.addFirst(wv);
				}
				return true;
			} else {
				KimiDebug.ERROR("addWebViews , this item is already in Gllery!");
			}
		} else {
			KimiDebug.ERROR("addWebViews , can not add null item or an item without plugin!");
		}
		return false;
	}

	/**
	 * Called by the owner with a new page, usually in answer to onWebviewSwitchEnd. Example:
	 * moving next with 8 children and page 5 current, the new page makes 9; two removeFirst calls
	 * bring the count to 7 and the current index to 3, since each removeFirst shifts it down by
	 * one.
	 */
	public void onPageSwitch(WebviewContainer wv, boolean isNext) {
		KimiDebug.Log("onPageSwitch,to screen " + getCurIndex() + ",isNext=" + isNext);
		if (isNext) {
			addLast(wv);
			for (int i = 0; getChildCount() > MAX_VIEW_SIZE && getLeftPageCount() > MIN_COUNT_TO_ADD_NEW_ITEM && i < 2; i++) {
				removeFirst();
			}

		} else {
			addFirst(wv);
			for (int i = 0; getChildCount() > MAX_VIEW_SIZE && getRightPageCount() > MIN_COUNT_TO_ADD_NEW_ITEM && i < 2; i++) {
				removeLast();
			}
		}
		
		// On older platforms, pages two or more away from the current one are set straight to the
		// current scale, as the spring only animates the current page and its neighbours.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			for (int i = 0; i < getChildCount(); i++) {
				if (Math.abs(getCurIndex() - i) >= 2) {
					View child = getChildAt(i);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						child.setScaleX(getScale());
						child.setScaleY(getScale());
					}else {
						ViewHelper.setScaleX(child, getScale());
						ViewHelper.setScaleY(child, getScale());
					}
				}
			}
		}
	}

	public void addLast(WebviewContainer wv) {
		KimiDebug.Log("addLast,we will add a webview to last,curScreen=" + getCurIndex());
		if (addWebViews(wv)) {
			KimiDebug.Log("addLast sucssed! Add " + wv.getDataItem().dataId + " to last");
		}
		if (mWebviewSwitchCallback != null) {
			getRightPageCount();
		}
	}

	public void addFirst(WebviewContainer wv) {
		KimiDebug.Log("addFirst,we will add a webview to first,curScreen=" + getCurIndex());
		if (addWebViews(wv, 0)) {
			KimiDebug.Log("addFirst sucssed! Add " + wv.getDataItem().dataId + " to first");
			// The new page takes index 0 and pushes every page one step right, so the current
			// index moves up by one with an instant snap to keep the same page on screen. When the
			// index changes, this still posts the switch callbacks with isUserAction false.
			snapToScreen(getCurIndex() + 1, 0, false);
		}
		if (mWebviewSwitchCallback != null) {
			getLeftPageCount();
		}
	}

	/**
	 * Drops the leftmost page. The instant snap to one index lower runs before removeView, so the
	 * page shown stays the same once every index shifts down; it also posts switch callbacks with
	 * isUserAction false.
	 */
	private void removeFirst() {
		WebviewContainer wv = mContainerList.removeFirst();
		KimiDebug.Log("removeFirst,we will remove a webview " + wv.getDataItem().dataId + " ,getChildCount()=" + getChildCount() + " ,getLeftPageCount()="
				+ getLeftPageCount()+",mContainerList="+mContainerList.size());
		snapToScreen(getCurIndex() - 1, 0, false);
		removeView(wv.getWebView());
		KimiDebug.Log("removeFirst ,getChildCount()=" + getChildCount() + " ,getLeftPageCount()=" + getLeftPageCount());
	}

	/**
	 * Drops the rightmost page; pages before it keep their index, so no snap is made.
	 */
	private void removeLast() {
		WebviewContainer wv = mContainerList.removeLast();
		KimiDebug.Log("removeLast,we will remove a webview " + wv.getDataItem().dataId + " ,getChildCount()=" + getChildCount() + " ,getRightPageCount()="
				+ getRightPageCount()+",mContainerList="+mContainerList.size());
		removeView(wv.getWebView());
		KimiDebug.Log("removeFirst ,getChildCount()=" + getChildCount() + " ,getRightPageCount()=" + getRightPageCount());
	}

	@Override
	public void computeScroll() {

		// 调用startScroll的时候scroller.computeScrollOffset()返回true，
		if (mScroller.computeScrollOffset()) {

			// Each frame moves to the scroller's position and asks for another frame until the
			// scroll is done.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// An InterceptCallback returning true makes this gallery take the event outright, skipping
		// the drag logic below.
		if(mInterceptCallback == null || !mInterceptCallback.onIntercept(ev)){
			/*
			 * This method JUST determines whether we want to intercept the motion.
			 * If we return true, onTouchEvent will be called and we do the actual
			 * scrolling there.
			 */
			/*
			 * Shortcut the most recurring case: the user is in the dragging
			 * state and he is moving his finger. We want to intercept this
			 * motion.
			 */
			final int action = ev.getAction();
			if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
				return true;
			}

			final float x = ev.getX();
			final float y = ev.getY();

			final int xDiff = (int) Math.abs(mLastionMotionX - x);
			final int yDiff = (int) Math.abs(mLastionMotionY - y);

			switch (action) {
				case MotionEvent.ACTION_MOVE:
					/*
					 * mTouchState can == REST if the child view does something
					 * about the touch event and returns true from onTouchEvent while
					 * we're still getting events here from the parent. (ie, twitter
					 * pull-to-refresh)
					 */
					if (yDiff > xDiff && yDiff > 20) {
						// A mostly vertical move of more than 20 px leaves the rest of the gesture
						// to the page.
						mIsScollingH = true;
					}

					if (mIsScollingH) {
					} else {
						// When zoomed out, the slop shrinks with the scale because pages are drawn
						// smaller; for example, 10 px at scale 0.5 becomes 5 px.
						if (getScale() >= 0.9) {
							if (xDiff > mTouchSlop) {
								mTouchState = TOUCH_STATE_SCROLLING;
							}
						} else {
							if (xDiff > mTouchSlop * getScale()) {
								mTouchState = TOUCH_STATE_SCROLLING;
							}
						}
					}
					break;

				// A down while a snap is still running is taken at once as a drag, so the user can
				// catch the moving strip; otherwise the pages get it.
				case MotionEvent.ACTION_DOWN:
					/*
					 * currently touch position.
					 */

					mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
					mIsScollingH = false;
					mLastionMotionX = x;
					mLastionMotionY = y;
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mTouchState = TOUCH_STATE_REST;
					mIsScollingH = false;

					// A tap at full scale, under 20 px in both axes from the down point, toggles
					// shouldShowNav.
					if (getScale() >= 1.0 && xDiff < 20 && yDiff < 20) {
						shouldShowNav = !shouldShowNav;
					}

					break;
			}

			/*
			 * The only time we want to intercept motion events is if we are in the
			 * drag mode.
			 */
			return mTouchState != TOUCH_STATE_REST;
		}
		return true;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker lives from the first event of a gesture until ACTION_UP recycles it.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final float x = event.getX();
		final float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				donwX = x;
				// A snap still running stops where it is, so the page follows the finger.
				if (mScroller != null && !mScroller.isFinished()) {
					mScroller.abortAnimation();
				}

				// Remember where the motion event started
				mLastionMotionX = x;
				mLastionMotionY = y;
				break;

			case MotionEvent.ACTION_MOVE:
			// Moves the strip by the finger's change since the last event; dragging left gives a
			// positive delta and scrolls toward later pages.
			int detaX = (int) (mLastionMotionX - x);
			scrollBy(detaX, 0);

			mLastionMotionX = x;
			mLastionMotionY = y;
			break;
			case MotionEvent.ACTION_CANCEL:
				mTouchState = TOUCH_STATE_REST;
				break;

			case MotionEvent.ACTION_UP:
				// Release the drag
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) mVelocityTracker.getXVelocity();

				KimiDebug.Log("ACTION_UP,velocityX=" + velocityX + ",curScreen=" + getCurIndex());
				KimiDebug.Log("ACTION_UP,donwX=" + donwX + ",x=" + x);
				// A positive velocity means the finger moved right, toward earlier pages. Example:
				// a release at 600 px/s on page 3 goes to page 2 however little the strip moved;
				// at 300 px/s the nearest page is chosen.
				if (velocityX > SNAP_VELOCITY && getCurIndex() > 0) {
					// Fling enough to move left
					snapToScreen(getCurIndex() - 1);

				} else if (velocityX < -SNAP_VELOCITY && getCurIndex() < getChildCount() - 1) {
					// Fling enough to move right
					snapToScreen(getCurIndex() + 1);

				} else {
					snapToDestination();
				}

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}

				mTouchState = TOUCH_STATE_REST;
				break;
		}
		return true;
	}

	/**
	 * snapToScreen returns at once while this is false.
	 */
	boolean canScroll = true;

	private void snapToDestination() {
		// Picks the page whose slot holds the screen centre. Example: w 1080 at scale 1 gives a
		// stride of 1080 + 33 = 1113; scrollX 1700 gives (1700 + 540) / 1113 = 2, while scrollX
		// 1600 gives 1.
		int scrollX = (int) (getScrollX() + removeLastOrFirst * (w * getScale() + getSpan()));
		int destScreen = (int) ((scrollX + w * getScale() / 2.0f) / (w * getScale() + getSpan()));

		KimiDebug.Log("snapToDestination,w=" + w + ",h=" + h + ",scrollX=" + scrollX + ",destScreen=" + destScreen);
		snapToScreen(destScreen);
	}

	private void snapToScreen(int whichScreen) {
		snapToScreen(whichScreen, -1, true);
	}

	/**
	 * Moves to a page. A time of 0 jumps with no visible animation, and a negative time is derived
	 * from the distance. isUserAction decides whether plugins are told and is passed on to the
	 * callbacks.
	 */
	public void snapToScreen(int whichScreen, int time, boolean isUserAction) {
		KimiDebug.Log("snapToScreen , whichScreen=" + whichScreen + "/" + getChildCount() + ",current=" + getCurIndex() + ",time=" + time);
		int animationTime = time;

		if (getChildCount() == 0 || !canScroll) {
			return;
		}
		// Targets past the last page are clamped; a user's is reported as ERROR_NO_NEXT_ITEM, while
		// the instant snap of the first addFirst is not. Targets below zero are clamped later by
		// getCurIndex.
		if (whichScreen > getChildCount() - 1) {
			whichScreen = getChildCount() - 1;
			if(mErrorReportCallback != null && isUserAction){
				mErrorReportCallback.onErrorReport(ERROR_NO_NEXT_ITEM);
			}
		}

		final boolean isNext = getCurIndex() < whichScreen;
		KimiDebug.Log("getCurIndex() = " + getCurIndex() + ",whichScreen=" + whichScreen);
		boolean shouldRunCallback = false;
		if (getCurIndex() != whichScreen) {
			// The plugin hooks bracket setCurPage, so the old page hears onSwitchToOther and the
			// new one onSwitchToThis.
			if(isUserAction)getCurContainer().getPlugin().onSwitchToOther();
			setCurPage(whichScreen);
			if(isUserAction)getCurContainer().getPlugin().onSwitchToThis();
			shouldRunCallback = true;
			// The start callback is posted, so it runs after this method has returned and the
			// scroll has begun.
			post(new Runnable() {

				@Override
				public void run() {
					if (mWebviewSwitchCallback != null) {
						mWebviewSwitchCallback.onWebviewSwitchStart(isNext, time != 0, isUserAction);
					}
				}
			});
		}

		int scrollx = (int) (getScrollX() - removeLastOrFirst * (w * getScale() + getSpan()));
		// Distance to the target page's slot, which is index times stride. Example: from scroll
		// 1200 to page 1 with stride 1113, dx is -87 and the default time is 187 ms.
		int dx = (int) (getCurIndex() * (w * getScale() + getSpan()) - scrollx);
		if (time < 0) {
			animationTime = Math.abs(dx) + 100;
		}

		if (shouldRunCallback) {
			// The end callback fires 100 ms after the scroll should finish. It asks for a new page
			// when fewer than MIN_COUNT_TO_ADD_NEW_ITEM remain on the side moved toward, counted
			// at that later time.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mWebviewSwitchCallback != null) {
						KimiDebug.Log("mWebviewSwitchCallback,isNext=" + isNext + ",getRightPageCount()=" + getRightPageCount() + ",getLeftPageCount()="
								+ getLeftPageCount());
						boolean shouldAdd = false;
						if (isNext) {
							shouldAdd = getRightPageCount() < MIN_COUNT_TO_ADD_NEW_ITEM;
						} else {
							shouldAdd = getLeftPageCount() < MIN_COUNT_TO_ADD_NEW_ITEM;
						}
						KimiDebug.Log("mWebviewSwitchCallback,isNext=" + isNext + ",shouldAdd="+shouldAdd);
						mWebviewSwitchCallback.onWebviewSwitchEnd(shouldAdd, isNext, isUserAction);
					}
				}
			}, animationTime + 100);
		}

		mScroller.startScroll(scrollx, 0, dx, 0, animationTime);
		invalidate();

		canScroll = true;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				canScroll = true;
			}
		}, animationTime / 2 + 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);

		int childCount = getChildCount();

		for (int index = 0; index < childCount; index++) {
			final View child = getChildAt(index);
			// Each child is measured at the page size scaled by mScale.
			child.measure((int) (w * getScale()), (int) (h * getScale()));
		}
	}

	public float getSpan() {
		// Gap between pages, from an integer division of the page width; for example, 1080 / 32 =
		// 33.
		return w / 32;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child is laid out at full w by h, one stride apart; once its centred scale is
		// applied, shrunken pages sit exactly one span apart.
		int childCount = getChildCount();
		int childLeft = 0;

		int  top = 0;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			if (getScale() < 1) {
				// Older platforms centre the shrunken pages vertically with a layout offset; for
				// example, h 1000 at scale 0.7 gives a top of 150.
				top = (int) (h * (1 - getScale())) / 2;
				KimiDebug.Log("onLayout ,startTop=" + top + ",h=" + h);
			}	
		}

		for (int i = 0; i < childCount; i++) {

			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, top, w + childLeft, h + top);

			}
			childLeft += (int) (w * getScale() + getSpan());
		}
	}

	/**
	 * mViewScaleCallback must be set before this is called. Does nothing on an empty gallery; the
	 * instant snap realigns the scroll to the current page's slot under the new stride.
	 */
	public void setScale(float scale) {
		if (getChildCount() == 0) {
			return;
		}
		mScale = scale;
		snapToScreen(getCurIndex(), 0, false);
		mViewScaleCallback.onViewScale(scale);
		requestLayout();
		
		// The spring animates the current page and its neighbours: zooming out runs from 1 down to
		// the new scale, and zooming back in runs from 0.7 up to 1.
		spring.addListener(simpleSpringListener);
		
		if (scale < 1) {

			spring.setCurrentValue(1d);
			spring.setEndValue(getScale());
		} else {
			spring.setCurrentValue(0.7d);
			spring.setEndValue(1d);
		}
	}

	public float getScale() {
		return mScale;
	}

	public float mScale = 1.0f;

	public void setCurPage(int page) {
		KimiDebug.Log("setCurPage , set to " + page + " from " + curPage);

		curPage = page;
	}

	/**
	 * Clamps curPage into the child range and stores it back; with no children it returns 0.
	 */
	public int getCurIndex() {
		if (curPage > getChildCount() - 1) {
			curPage = getChildCount() - 1;
		}
		if (curPage < 0) {
			curPage = 0;
		}
		return curPage;
	}

	/**
	 * Returns null when the list is empty, as the clamped index 0 is then out of range.
	 */
	public WebviewContainer getCurContainer() {
		WebviewContainer wvContainer = null;
		try {
			wvContainer = mContainerList.get(getCurIndex());
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return wvContainer;
	}

	public WebviewContainer getContainer(int index) {
		return (index >= 0 && index < mContainerList.size()) ? mContainerList.get(index) : null;
	}

	/**
	 * Example: with 5 pages and page 1 current, there are 3 to the right and 1 to the left.
	 */
	public int getRightPageCount() {
		return getChildCount() - getCurIndex() - 1;

	}

	public int getLeftPageCount() {
		return getCurIndex();
	}

	public void setWebviewSwitchCallback(final WebviewSwitchCallback Callback) {
		mWebviewSwitchCallback = Callback;
	}

	public void setWebviewTouchCallback(final WebviewTouchCallback webviewTouchCallback) {
		mWebviewTouchCallback = webviewTouchCallback;
	}

	public void setViewScaleCallback(final ViewScaleCallback Callback) {
		mViewScaleCallback = Callback;
	}
	
	public void setErrorReportCallback(ErrorReportCallback callback){
		mErrorReportCallback = callback;
	}
	
	public void setInterceptCallback(InterceptCallback cb){
		mInterceptCallback = cb;
	}

	/**
	 * Consumes every long press on a page.
	 */
	OnLongClickListener webviewlongclickClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View arg0) {
			return true;
		}
	};

	/**
	 * Set on each page by addWebViews. While zoomed out, a tap on a page picks a page and zooms
	 * back in; at full scale it returns false and the page handles the touch itself.
	 */
	OnTouchListener webviewListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While zoomed out, every touch on a page is consumed here
			boolean isZoomOut = getScale() < 1.0;
			if (isZoomOut) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The tapped page's centre is compared with the current page's drawn span, so
					// even a page further away moves only one step. Example: w 1080, scale 0.5,
					// span 33, page 2 current gives a span of 1146 to 1686; the page before has
					// centre 1113 (-1), the page after 2259 (1), and the current page 1686 (0).
					int middle = (v.getLeft() + v.getRight()) / 2;
					int mode = getScreenOffset(middle);

					getCurContainer().getPlugin().onSwitchToOther();
					setCurPage(getCurIndex() + mode);
					getCurContainer().getPlugin().onSwitchToThis();
					if (mode != 0) {
						// After a move, the runnable asks the owner a second later whether either
						// end needs a new page.
						postDelayed(addnewitemRunnable, 1000);
					}
					setScale(1.0f);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				}
			}

			return isZoomOut;
		}

		private int getScreenOffset(int middle) {
			int startx = (int) (getCurIndex() * (w * getScale() + getSpan()));
			int endx = (int) (startx + w * getScale());

			if (middle < startx) {
				return -1;
			} else if (middle > endx) {
				return 1;
			}
			return 0;
		}

	};

	int removeLastOrFirst = 0;
	Runnable addnewitemRunnable = new Runnable() {

		@Override
		public void run() {
			if (mWebviewSwitchCallback != null) {
				boolean shouldAdd = false;
				boolean isNext = false;
				boolean shouldAddR = getRightPageCount() < MIN_COUNT_TO_ADD_NEW_ITEM;
				// When both sides are short, the left side wins because it is checked last; the
				// callback gets isUserAction false.
				boolean shouldAddL = getLeftPageCount() < MIN_COUNT_TO_ADD_NEW_ITEM;

				if (shouldAddR) {
					shouldAdd = true;
					isNext = true;
				}
				if (shouldAddL) {
					shouldAdd = true;
					isNext = false;
				}

				KimiDebug.Log("mWebviewSwitchCallback,isNext=" + isNext + ",shouldAdd="+shouldAdd);
				mWebviewSwitchCallback.onWebviewSwitchEnd(shouldAdd, isNext, false);

			}
		}
	};

	SpringSystem springSystem = SpringSystem.create();

	// Add a spring to the system.
	Spring spring = springSystem.createSpring();

	/**
	 * Spring values go only to pages within one index of the current one, and the loop stops once
	 * it passes them, since later pages are further away. When the spring settles, the other pages
	 * are set straight to mScale.
	 */
	SimpleSpringListener simpleSpringListener = new SimpleSpringListener() {

		@Override
		public void onSpringUpdate(Spring spring) {
			float aniscale = (float) spring.getCurrentValue();
			for (int i = 0; i < getChildCount(); i++) {
				if (Math.abs(getCurIndex() - i) < 2) {
					View child = getChildAt(i);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						child.setScaleX(aniscale);
						child.setScaleY(aniscale);
					}else {
						ViewHelper.setScaleX(child, aniscale);
						ViewHelper.setScaleY(child, aniscale);
					}
				} else if (i > getCurIndex()) {
					break;
				}
			}
		}

		@Override
		public void onSpringAtRest(Spring spring) {
			for (int i = 0; i < getChildCount(); i++) {
				if (Math.abs(getCurIndex() - i) >= 2) {
					View child = getChildAt(i);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						child.setScaleX(getScale());
						child.setScaleY(getScale());
					}else {
						ViewHelper.setScaleX(child, getScale());
						ViewHelper.setScaleY(child, getScale());
					}
				}
			}
			super.onSpringAtRest(spring);
		}
	};

	/**
	 * Empties the gallery; the curPage of -1 is read back as 0 by getCurIndex.
	 */
	public void reset() {
		removeAllViews();
		mContainerList.clear();
		setCurPage(-1);
	}
}
