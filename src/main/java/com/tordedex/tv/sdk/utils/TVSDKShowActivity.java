/*
 * Full-screen, keep-screen-on activity that hosts TVSDKView: it stores the display size in the
 * view's static fields, then builds the view, whose constructor reads them and starts the render
 * thread. That thread calls close when it exits.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class TVSDKShowActivity extends Activity {

    public TVSDKView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("sys", "start TVSDKShowActivity onCreate");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Must come before setShow, because the view's constructor compares factSW with Screen.SW
        // to choose its scaling.
        TVSDKView.factSW = dm.widthPixels;
        TVSDKView.factSH = dm.heightPixels;

        setShow();

    }

    public void setShow() {
        view = new TVSDKView(this);
        if (view == null) {
            Log.d("sys", "view is null");
        }

        // Drawn above the window with a translucent format, so unpainted pixels stay see-through.
        view.setZOrderOnTop(true);
        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        view.requestFocus();

        setContentView(view);
    }

    public void init() {

    }

    public void close() {
        Log.d("sys", "TVSDKShowActivity colse");
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gone before its screens ended: the render thread stops, and login goes on.
        if (view.th.isAlive()) {
            TVSDKView.isExit = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is kept from super.onKeyDown, so the activity's default back handling does not
        // start here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
