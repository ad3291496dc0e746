/*
 * A full-width popup menu, inflated from a layout, that closes on an outside touch or when the
 * hardware Menu key is pressed while it has focus. An empty bitmap drawable serves as the
 * background, and the content view is made focusable so it receives key events.
 */
package com.evtator.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garnemex.reader.R;

/**
 * popup menu view of top action bar
 */
public class MainPopupWindowMenu extends PopupWindow {
    private Activity mContext;

    public MainPopupWindowMenu(Activity context) {
        // The final true makes the window focusable, which the content view needs to receive the
        // Menu key.
        super(View.inflate(context, R.layout.menu_popup, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mContext = context;
        setTouchable(true);
        setOutsideTouchable(true);
        // A drawable wrapping a null bitmap gives the window a background that draws nothing.
        setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
        setAnimationStyle(R.style.anim_popup_menu);

        getContentView().setFocusableInTouchMode(true);
        getContentView().setFocusable(true);
        getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean rlt = false;
                // Acts only on the first down event of a Menu press; repeats and the up event fall
                // through. The press is consumed even when the window was not showing.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (this != null && isShowing()) {
                        dismiss();
                    }
                    rlt = true;
                }
                return rlt;
            }
        });
    }

    public void markFavorite() {

    }

    public void unmarkFavorite() {

    }

}
