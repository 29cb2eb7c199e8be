/*
 * Runs a full-screen render loop on its own thread: every 50 ms it updates the active screens of a
 * shared static stack and draws all of them onto a locked SurfaceView canvas. The constructor
 * scales Image, Graphics and the fonts from the display size that TVSDKShowActivity stored, pushes
 * the first screen and starts the thread. Surface callbacks toggle isPause, and isExit ends the
 * loop, clears every screen and closes the activity. Key presses fold into the keyBuff bitmask on
 * the UI thread and are polled through iskeyPressed.
 */
package com.tordedex.tv.sdk.utils;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

@SuppressLint("ViewConstructor")
public class TVSDKView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	/**
	 * Canvas locked for the current frame, only touched inside the TVSDKView.class lock.
	 */
	private static Canvas canvas;
	/**
	 * Render thread running run(); TVSDKShowActivity checks whether it is still alive.
	 */
	Thread th;

	/**
	 * Static, so building another view repoints the holder that run() locks.
	 */
	private static SurfaceHolder handle;
	//这就是全局都可以用的游戏界面
	private static Vector<Screen> currScreenVer = new Vector<Screen>();



	/**
	 * Set by the constructor: whether the display width differs from Screen.SW, and the factors
	 * that map 1280x720 design coordinates onto the display.
	 */
	public static boolean isZoom = false;
	public static float scaleWidht = 0.0f;
	public static float scaleHeight = 0.0f;
	/**
	 * Real display size, written by TVSDKShowActivity before the view is built.
	 */
	public static int factSW = 0;
	public static int factSH = 0;
	/**
	 * Fonts at the design size, replaced by scaled ones when zooming.
	 */
	public static Font currentFont = Font.getFont(0,
			0, 20);
	public static Font largeFont = Font.getFont(0,
			0, 35);

	/**
	 * isExit ends run(); isPause skips update and drawing while the surface is gone. Both are
	 * written on the UI thread and read by the render thread.
	 */
	public static volatile boolean isExit = false;
	public static volatile boolean isPause = false;
	/**
	 * Set once a screen has seen a key through iskeyPressed; the next key event then empties
	 * keyBuff.
	 */
	private static volatile boolean canClearKeycode = false;

	TVSDKShowActivity activity;

	/**
	 * Bitmask of pressed keys; each M_KEY_ constant is a distinct single bit, so several keys fit
	 * in one int and can be tested together.
	 */
	public static volatile int keyBuff = 0;
	/**
	 * KEY_ constants are Android key codes matched in onKeyDown; M_KEY_ constants are the bits
	 * those codes set.
	 */
	public static final int KEY_SOFT_R = KeyEvent.KEYCODE_BACK;
	public static final int KEY_SOFT_R1 = KeyEvent.KEYCODE_BUTTON_12;
	public static final int M_KEY_SOFT_R = 524288;



	public static final int KEY_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int M_KEY_UP = 16777216;

	public static final int KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int M_KEY_LEFT = 4194304;

	public static final int KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int M_KEY_DOWN = 8388608;

	public static final int KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int M_KEY_RIGHT = 2097152;

	public static final int KEY_OK = KeyEvent.KEYCODE_ENTER;
	public static final int KEY_OK1 = KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int KEY_OK2 = KeyEvent.KEYCODE_BUTTON_1;
	public static final int M_KEY_OK = 131072;

	public static final int KEY_0 = KeyEvent.KEYCODE_0;
	public static final int M_KEY_0 = 65536;

	public static final int KEY_1 = KeyEvent.KEYCODE_1;
	public static final int M_KEY_1 = 32768;

	public static final int KEY_2 = KeyEvent.KEYCODE_2;
	public static final int M_KEY_2 = 16384;

	public static final int KEY_3 = KeyEvent.KEYCODE_3;
	public static final int M_KEY_3 = 8192;

	public static final int KEY_4 = KeyEvent.KEYCODE_4;
	public static final int M_KEY_4 = 4096;

	public static final int KEY_5 = KeyEvent.KEYCODE_5;
	public static final int M_KEY_5 = 2048;

	public static final int KEY_6 = KeyEvent.KEYCODE_6;
	public static final int M_KEY_6 = 1024;

	public static final int KEY_7 = KeyEvent.KEYCODE_7;
	public static final int M_KEY_7 = 512;

	public static final int KEY_8 = KeyEvent.KEYCODE_8;
	public static final int M_KEY_8 = 256;

	public static final int KEY_9 = KeyEvent.KEYCODE_9;
	public static final int M_KEY_9 = 128;

	public static final int KEY_CAIDAN = KeyEvent.KEYCODE_MENU;
	public static final int KEY_CAIDAN1 = KeyEvent.KEYCODE_BUTTON_2;
	public static final int M_KEY_KEY3 = 262144;

	public static final int M_KEY_SOFT_L = 1048576;

	//内部调整
	public static final int TRANS_NONE               =0;
	public static final int TRANS_ROT90              =5;
	public static final int TRANS_ROT180             =3;
	public static final int TRANS_ROT270             =6;
	public static final int TRANS_MIRROR             =2;
	public static final int TRANS_MIRROR_ROT90       =7;
	public static final int TRANS_MIRROR_ROT180      =1;
	public static final int TRANS_MIRROR_ROT270      =4;




	Paint tempPaint = new Paint();

	/**
	 * One-shot touch flag set on the UI thread and consumed by isTouched.
	 */
	private static boolean bTouched = false;

	public TVSDKView(TVSDKShowActivity act)
	{
		super(act);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		handle = this.getHolder();
		handle.addCallback(this);

		// Only the width is compared; a 1920x1080 display gives 1.5 for both factors, font size 30
		// and large font 52 (35*1.5 = 52.5 truncated).
		if (TVSDKView.factSW != Screen.SW) {
			TVSDKView.isZoom = true;
			TVSDKView.scaleWidht = (float) TVSDKView.factSW / Screen.SW;
			TVSDKView.scaleHeight = (float) TVSDKView.factSH / Screen.SH;
			Image.setConfig(TVSDKView.isZoom, TVSDKView.scaleWidht,
					TVSDKView.scaleHeight, act);
			Graphics.setConfig(TVSDKView.isZoom, TVSDKView.scaleWidht,
					TVSDKView.scaleHeight);
			TVSDKView.currentFont = Font.getFont(0,
					0, (int) (TVSDKView.scaleWidht * 20));
			TVSDKView.largeFont = Font.getFont(0,
					0, (int) (TVSDKView.scaleWidht * 35));

		} else {
			// Same-width displays keep unit scale and the default font sizes 20 and 35.
			TVSDKView.isZoom = false;
			TVSDKView.scaleWidht = 1.0f;
			TVSDKView.scaleHeight = 1.0f;

			Image.setConfig(TVSDKView.isZoom, TVSDKView.scaleWidht,
					TVSDKView.scaleHeight, act);
			Graphics.setConfig(TVSDKView.isZoom, TVSDKView.scaleWidht,
					TVSDKView.scaleHeight);

		}

		activity = act;
		// The first screen is pushed before the thread starts, so the first frame already has
		// something to update and draw.
		initGame();

		th = new Thread(this);
		th.start();

	}

	public void initGame() {
		addScreen(new LogoScreen(1));
	}


	public static void addScreen(Screen sc) {
		// init runs before the screen joins the stack, then it becomes the single active screen.
		sc.init();
		currScreenVer.add(sc);
		setActive(sc);
	}

	public static void delectAllScreen() {
		// Clears and removes from the bottom up until the stack is empty; no screen is left
		// active.
		while (currScreenVer.size() > 0) {
			currScreenVer.elementAt(0).clear();
			currScreenVer.remove(0);
		}
	}

	public static void deleteScreen(Screen sc) {
		sc.clear();
		currScreenVer.remove(sc);
		// After removal the most recently added remaining screen becomes active; with none left
		// nothing is active.
		if (currScreenVer.size() > 0) {
			setActive(currScreenVer.get(currScreenVer.size() - 1));
		}

	}

	public static void setActive(Screen sc) {
		// Every stacked screen is deactivated first, so at most one stacked screen is active
		// afterwards; sc is activated even if it is not in the stack.
		for (int i = 0; i < currScreenVer.size(); i++) {
			currScreenVer.get(i).setActive(false);
		}
		sc.setActive(true);
	}

	public static void switchToScreen(Screen sc) {
		// Old screens are cleared before the new one is initialised.
		delectAllScreen();
		addScreen(sc);
	}

	public void update() {

		// Only active screens advance, while draw paints every screen.
		for (int i = 0; i < currScreenVer.size(); i++) {
			if (currScreenVer.get(i).getActive()) {
				currScreenVer.get(i).update();
			}
		}
	}

	public static void draw(Graphics g) {
		g.setFont(currentFont);
		// In insertion order, so screens added later paint over earlier ones; inactive screens are
		// still drawn.
		for (int i = 0; i < currScreenVer.size(); i++) {
			currScreenVer.get(i).draw(g);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		bTouched = true;
		return true;
	}

	public void run() {
		long loop;

		Graphics g;
		// While isPause is set no frame is updated or drawn.
		while (!TVSDKView.isExit) {
			if (!TVSDKView.isPause) {
				loop = System.currentTimeMillis();
				update();

				// Null while the surface is missing, in which case that frame is skipped. The surface
				// stays until the frame is posted: surfaceDestroyed waits for this lock.
				synchronized (TVSDKView.class) {
					canvas = TVSDKView.isPause ? null : handle.lockCanvas(null);
					if (canvas != null) {
						g = new Graphics(canvas);

						paint(g);
						handle.unlockCanvasAndPost(canvas);
					} else {
						Log.d("sys", "canvas is null");
					}
				}
				loop = System.currentTimeMillis() - loop;
				// Frames are paced to 50 ms: a 12 ms frame sleeps 38 ms, and one taking 50 ms or
				// more starts the next frame at once.
				if (50 > loop) {
					try {
						Thread.sleep(50 - loop);
					} catch (Exception e) {
					}
				}
			}
		}

		// Screens are cleared on the render thread before the activity is finished.
		if (TVSDKView.isExit) {
			while (currScreenVer.size() > 0) {
				currScreenVer.get(0).clear();
				currScreenVer.remove(0);
			}
			activity.close();
		}
	}

	public void paint(Graphics g) {
		if (TVSDKView.isPause) {
			return;
		}

		draw(g);
	}

	public int getActiveScreenId() {
		// When several screens are active the last one in the stack wins; 0 when none is active.
		int result = 0;
		for (int i = 0; i < currScreenVer.size(); i++) {
			if (currScreenVer.elementAt(i).getActive()) {
				result = currScreenVer.elementAt(i).screenId;
			}
		}
		return result;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Setting isPause under the same lock as run() stops it from locking a new canvas once
		// this callback returns.
		synchronized (TVSDKView.class) {
			TVSDKView.isPause = true;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A new surface drops any pending clear, so keys still in keyBuff survive.
		TVSDKView.canClearKeycode = false;
		TVSDKView.isPause = false;

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		TVSDKView.isPause = false;

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Releasing a key empties the whole mask only if a screen has read a key since; otherwise
		// the bits stay for the next poll.
		if (canClearKeycode) {
			keyBuff = 0;
		}
		canClearKeycode = false;

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A key already read is dropped before the new press is added; an unread one stays and is
		// combined with it.
		keyReset();

		// Back is neither recorded nor passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;

		} else if (keyCode == KEY_UP) {
			keyBuff = keyBuff | M_KEY_UP;
		} else if (keyCode == KEY_DOWN) {
			keyBuff = keyBuff | M_KEY_DOWN;
		} else if (keyCode == KEY_LEFT) {
			keyBuff = keyBuff | M_KEY_LEFT;
		} else if (keyCode == KEY_RIGHT) {
			keyBuff = keyBuff | M_KEY_RIGHT;
		} else if (keyCode == KEY_OK || keyCode == KEY_OK1 || keyCode == KEY_OK2) {

			keyBuff = keyBuff | M_KEY_OK;
		} else if (keyCode == KEY_SOFT_R
				|| keyCode == KEY_SOFT_R1) {

			// KEY_SOFT_R equals the back code handled above, so only KEY_SOFT_R1 arrives here; it
			// sets the 0, KEY3 and SOFT_R bits.
			keyBuff = keyBuff | M_KEY_0;
			keyBuff = keyBuff | M_KEY_KEY3;
			keyBuff = keyBuff | M_KEY_SOFT_R;
		} else if (keyCode == KEY_0) {

			// 0 also sets the SOFT_R bit, so a test for M_KEY_SOFT_R is true after 0 as well.
			keyBuff = keyBuff | M_KEY_0;
			keyBuff = keyBuff | M_KEY_SOFT_R;
		} else if (keyCode == KEY_1 || keyCode == KEY_CAIDAN
				|| keyCode == KEY_CAIDAN1) {

			// The menu keys share the 1 bit.
			keyBuff = keyBuff | M_KEY_1;
		} else if (keyCode == KEY_2) {

			keyBuff = keyBuff | M_KEY_2;
		} else if (keyCode == KEY_3) {

			keyBuff = keyBuff | M_KEY_3;
		} else if (keyCode == KEY_4) {

			keyBuff = keyBuff | M_KEY_4;
		} else if (keyCode == KEY_5) {

			keyBuff = keyBuff | M_KEY_5;
		} else if (keyCode == KEY_6) {

			keyBuff = keyBuff | M_KEY_6;
		} else if (keyCode == KEY_7) {

			keyBuff = keyBuff | M_KEY_7;
		} else if (keyCode == KEY_8) {

			keyBuff = keyBuff | M_KEY_8;
		} else if (keyCode == KEY_9) {

			keyBuff = keyBuff | M_KEY_9;
		}
		// Every key other than back, recorded or not, still goes to super.
		return super.onKeyDown(keyCode, event);
	}

	public static void keyReset() {
		// Also called by each new Screen, so a key already read does not carry into it.
		if (canClearKeycode) {
			keyBuff = 0;
			canClearKeycode = false;
			Log.d("sys", "keyRset:");
		}
	}

	public static void keyClear() {
		// Drops all bits whether or not they were read.
		keyBuff = 0;
		canClearKeycode = false;

	}

	public static boolean iskeyPressed(int key) {

		// All bits of key must be set; M_KEY_UP | M_KEY_OK is true only when both bits are in the
		// mask. A hit arms the clear done by the next key event.
		if ((keyBuff & key) == key) {
			canClearKeycode = true;
			return true;
		} else {
			return false;
		}

	}

	public static boolean isTouched() {
		// Reading the flag resets it, so one touch is reported once.
		if (bTouched){
			bTouched = false;
			return true;
		}else
			return false;
	}

}
