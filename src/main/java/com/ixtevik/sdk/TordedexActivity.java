package com.ixtevik.sdk;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

// 支付界面：STAGE_PAY 选择支付方式并扫码支付，STAGE_NEXT 提示未处理订单过多
public class TordedexActivity extends Activity {

	public static final int STAGE_PAY = 0;
	public static final int STAGE_NEXT = 1;
	/**
	 * Read by TordedexView.initGame to pick the first screen; set before the activity starts.
	 */
	public static int stage = STAGE_PAY;

	TordedexView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window rejects the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The view reads these in its constructor to choose the scaling.
		TordedexView.factSW = dm.widthPixels;
		TordedexView.factSH = dm.heightPixels;

		view = new TordedexView(this);
		// The surface is drawn above the window and is transparent wherever a frame paints
		// nothing.
		view.setZOrderOnTop(true);
		view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		view.requestFocus();
		setContentView(view);
	}

	public void close() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 界面未结束就被销毁：结束绘制线程，支付按未成功返回
		if (view.th.isAlive()) {
			IxteVikClient.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back belongs to the screens: it must not finish the activity while a pay is running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
