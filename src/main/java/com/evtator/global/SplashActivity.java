/*
 * Shows a splash layout, starts KimiActivity after two seconds, then finishes itself half a second
 * later, with both steps timed by one Handler on the main thread. A Back press or the activity's
 * destruction removes both pending runnables, so neither fires afterwards.
 */
package com.evtator.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.garnemex.reader.R;

public class SplashActivity extends Activity {
    private Handler mHandler = new Handler();
    private Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    private Runnable mStartKimiRunnable = new Runnable() {
        @Override
        public void run() {
            final Intent intent = new Intent(SplashActivity.this, KimiActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kimi_splash);
        // Start at 2000 ms and finish at 2500 ms, so the next activity is launched before the
        // splash goes away.
        mHandler.postDelayed(mStartKimiRunnable, 2 * 1000L);
        mHandler.postDelayed(mFinishRunnable, 2 * 1000L + 500L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels both timers before the default handling, so a press within the first
            // two seconds launches nothing.
            mHandler.removeCallbacks(mFinishRunnable);
            mHandler.removeCallbacks(mStartKimiRunnable);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A splash that is gone, rotated for example, starts nothing later.
        mHandler.removeCallbacks(mFinishRunnable);
        mHandler.removeCallbacks(mStartKimiRunnable);
        super.onDestroy();
    }

}
