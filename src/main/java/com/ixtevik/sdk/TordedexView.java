package com.ixtevik.sdk;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tordedex.tv.sdk.utils.Font;
import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;

import java.util.Vector;

@SuppressLint("ViewConstructor")
class TordedexView extends SurfaceView implements SurfaceHolder.Callback,Runnable{
	
	public static final int KEY_0 = KeyEvent.KEYCODE_0;
	public static final int KEY_1 = KeyEvent.KEYCODE_1;
	public static final int KEY_2 = KeyEvent.KEYCODE_2;
	public static final int KEY_3 = KeyEvent.KEYCODE_3;
	public static final int KEY_4 = KeyEvent.KEYCODE_4;
	public static final int KEY_5 = KeyEvent.KEYCODE_5;
	public static final int KEY_6 = KeyEvent.KEYCODE_6;
	public static final int KEY_7 = KeyEvent.KEYCODE_7;
	public static final int KEY_8 = KeyEvent.KEYCODE_8;
	public static final int KEY_9 = KeyEvent.KEYCODE_9;

	public static final int KEY_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

	public static final int KEY_CAIDAN = KeyEvent.KEYCODE_MENU;
	public static final int KEY_SOFT_R = KeyEvent.KEYCODE_BACK;
	public static final int KEY_OK = KeyEvent.KEYCODE_ENTER;
	
	public static final int KEY_CAIDAN1 = KeyEvent.KEYCODE_BUTTON_2; //虚拟按键
	public static final int KEY_SOFT_R1 = KeyEvent.KEYCODE_BUTTON_12; //虚拟按键
	public static final int KEY_OK1 = KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int KEY_OK2 = KeyEvent.KEYCODE_BUTTON_1;  //虚拟按键

	// define java mask
	public static final int M_KEY_0 = 0x10000;
	/**
	 * Each mask is a distinct bit OR'd into keyBuff, so several keys can be recorded at once and
	 * tested together.
	 */
	public static final int M_KEY_1 = 0x8000;
	public static final int M_KEY_2 = 0x4000;
	public static final int M_KEY_3 = 0x2000;
	public static final int M_KEY_4 = 0x1000;
	public static final int M_KEY_5 = 0x0800;
	public static final int M_KEY_6 = 0x0400;
	public static final int M_KEY_7 = 0x0200;
	public static final int M_KEY_8 = 0x0100;
	public static final int M_KEY_9 = 0x0080;

	public static final int M_KEY_UP = 0x1000000;
	public static final int M_KEY_DOWN = 0x0800000;
	public static final int M_KEY_LEFT = 0x0400000;
	public static final int M_KEY_RIGHT = 0x0200000;

	public static final int M_KEY_KEY3 = 0x40000;

	public static final int M_KEY_SOFT_L = 0x100000;
	public static final int M_KEY_SOFT_R = 0x080000;
	public static final int M_KEY_OK = 0x20000;
	
	//背景图片旋转
	public static final int TRANS_NONE = 0;
	public static final int TRANS_MIRROR_ROT180 = 1;
	public static final int TRANS_MIRROR = 2;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_MIRROR_ROT270 = 4;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;
	public static final int TRANS_MIRROR_ROT90 = 7;
	
	//SurfaceHolder 
	private static SurfaceHolder handle;
	//当前的Screen列表
	private static Vector<Screen> currScreenVer = new Vector<Screen>();
	
	private static boolean bTouched = false;
	//是否缩放
	public static boolean isZoom = false;
	public static float scaleWidht = 0;
	public static float scaleHeight = 0;
	/**
	 * Must hold the real surface size before the view is built; the constructor compares the width
	 * with Screen.SW to choose scaling.
	 */
	public static int factSW = 0;
	public static int factSH = 0;

	// FONT
	public static Font currentFont = Font.getFont(0, 0, 20);
	public static Font largeFont = Font.getFont(0, 0, 35);

	// 是否退出线程
	public static volatile boolean isExit = false;
	//暂停状态
	public static volatile boolean isPause = false;
	// 是否清除状态
	private static volatile boolean canClearKeycode = false;
	/**
	 * A pressed key stays latched here until a screen reads it with iskeyPressed, which sets
	 * canClearKeycode; only then does the next key up or key down clear the buffer, so a press
	 * shorter than a frame is not lost.
	 */
	public static volatile int keyBuff = 0;
	// Paint
	Paint tempPaint = new Paint();
	//Canvas
	private static Canvas canvas;
	//多线程，循环刷新handle
	Thread th;
	TordedexActivity activity;
	
	public static NetHander netHander;
	
	public TordedexView(TordedexActivity act){
		super(act);
		setFocusable(true);// 设置触屏焦点
		setFocusableInTouchMode(true);
		handle = this.getHolder();
		handle.addCallback(this);
		netHander = new NetHander();
			
		// When the real width differs from Screen.SW, drawing and fonts are scaled by real/design,
		// e.g. 1920/1280 gives 1.5 and a font size of 30.
		if(factSW != Screen.SW){
			isZoom = true;
			scaleWidht = (float)factSW/Screen.SW;
			scaleHeight = (float)factSH/Screen.SH;
			Image.setConfig(isZoom, scaleWidht, scaleHeight, act);
			Graphics.setConfig(isZoom, scaleWidht, scaleHeight);
			currentFont = Font.getFont(0, 0, (int) (20 * scaleWidht));
			largeFont  = Font.getFont(0, 0, (int) (35 * scaleWidht));
		}else{
			// Scale factors of 1 make Image and Graphics draw at design size.
			isZoom = false;
			scaleWidht = 1;
			scaleHeight = 1;
			Image.setConfig(isZoom, scaleWidht, scaleHeight, act);
			Graphics.setConfig(isZoom, scaleWidht, scaleHeight);
		}		
		activity = act;
		// The first screen is added before the thread starts, so the first frame already has
		// something to draw.
		initGame();
		th = new Thread(this);
		th.start();
		
	}
	
	/**
	 * 初始化游戏参数
	 */
	public void initGame() {
		
		// Any stage other than these two adds no screen, and the loop draws nothing.
		if (TordedexActivity.stage == TordedexActivity.STAGE_NEXT) {
			toNextScreen();
		}else if (TordedexActivity.stage == TordedexActivity.STAGE_PAY) {
			toPayScreen();
		}
		
	}
	
	/**
	 * The new screen is appended as the topmost one, so the last element of the list is the top,
	 * and it becomes the only active screen.
	 */
	public static void addScreen(Screen screen){
		screen.init();
		currScreenVer.add(screen);
		setActive(screen);
	}
	
	public static void delectAllScreen(){
		while(currScreenVer.size() > 0){
			currScreenVer.elementAt(0).clear();
			currScreenVer.remove(0);
		}
	}
	
	/**
	 * After removal the topmost remaining screen becomes active; an empty list leaves none active.
	 */
	public static void deleteScreen(Screen screen){
		screen.clear();
		currScreenVer.remove(screen);
		if(currScreenVer.size() > 0){
			setActive(currScreenVer.get(currScreenVer.size()-1));
		}
	}
	
	public static void setActive(Screen screen){
		for(int i=0;i<currScreenVer.size();i++)
			currScreenVer.get(i).setActive(false);
		screen.setActive(true);
	}
	
	public static void switchToScreen(Screen screen){
		delectAllScreen();
		addScreen(screen);
	}

	/**
	 * These static SelectPayScreen flags are reset before the screen is built so state from an
	 * earlier payment does not carry over.
	 */
	public void toPayScreen(){
		SelectPayScreen.hasTopupOrder = false;
		SelectPayScreen.isTopupSuccess = false;
		addScreen(new SelectPayScreen(2));
	}
	
	public void toNextScreen(){
		addScreen(new NextScreen(0));
	}
	
	/**
	 * 更新活动界面
	 */
	public void update() {
		// Only active screens advance their state, but draw paints every screen in list order, so
		// screens lower in the stack still render beneath the top one.
		for(int i=0;i<currScreenVer.size();i++){
			//自动刷新的活动界面
			if (currScreenVer.get(i).getActive()) {
				currScreenVer.get(i).update();
			}
		}
	}
	/**
	 * 绘制所有界面
	 * @param g
	 */
	public static void draw(Graphics g) {
		//设置字体
		g.setFont(currentFont);
		for(int i=0;i<currScreenVer.size();i++){
			currScreenVer.get(i).draw(g);
		}
	}

	/**
	 * Only the finger-up position is recorded; isTouched hands the flag to one reader and clears
	 * it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			bTouched = true;
			SelectPayScreen.g_ptUpPoint.x = (int)event.getX();
			SelectPayScreen.g_ptUpPoint.y = (int)event.getY();
		}
		return true;
	}
	
	/**
	 * Each frame is given 50 ms: if update and drawing take 20 ms the thread sleeps 30, and a
	 * frame over 50 ms is followed by no sleep.
	 */
	public void run() {
		while (!isExit) {
			if (!isPause) {
				long startRender1 = System.currentTimeMillis();
				update();
				// surfaceDestroyed 等待这一帧画完再返回
				try {
					synchronized (TordedexView.class) {
						// isPause is checked and the canvas locked under the class lock that
						// surfaceDestroyed also takes, so the surface cannot be destroyed
						// mid-frame, and no canvas is locked once destruction has begun.
						canvas = isPause ? null : handle.lockCanvas(null);
						if (canvas != null) {
							Graphics g = new Graphics(canvas);
							paint(g);
							handle.unlockCanvasAndPost(canvas);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				long endRender1 = System.currentTimeMillis();
				long waitTime = 50 - (endRender1 - startRender1);
				if (waitTime > 0) {
					try// 休息
					{
						Thread.sleep(waitTime);
					} catch (Exception e) {
					}
				}
			}
		}
		// Screens are cleared front to back before the activity is closed, so each gets its
		// clear() call.
		if (isExit) {
			while(currScreenVer.size() > 0){
				currScreenVer.get(0).clear();
				currScreenVer.remove(0);
			}
			activity.close();
		}
	}

	public void paint(Graphics g) {
		if (isPause) {
			return;
		}
		draw(g);

	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (TordedexView.class) {
			isPause = true;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		canClearKeycode = false;
		isPause = false;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		isPause = false;
	}

	/**
	 * Clears the buffer only if a screen read a key since it was pressed; an unread key stays set
	 * for the next frame.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (canClearKeycode) {
			keyBuff = 0;
		}
		canClearKeycode = false;
		return true;
	}

	/**
	 * 监听键盘事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// A key that was already read is dropped before the new one is added. Back sets M_KEY_0,
		// M_KEY_KEY3 and M_KEY_SOFT_R, digit 0 sets M_KEY_0 and M_KEY_SOFT_R, and menu shares
		// M_KEY_1 with digit 1. Unmapped keys leave keyBuff unchanged.
		keyReset();
		if (keyCode == KEY_UP) {
			keyBuff |= M_KEY_UP;

		} else if (keyCode == KEY_DOWN) {
			keyBuff |= M_KEY_DOWN;

		} else if (keyCode == KEY_LEFT) {
			keyBuff |= M_KEY_LEFT;

		} else if (keyCode == KEY_RIGHT) {
			keyBuff |= M_KEY_RIGHT;

		} else if (keyCode == KEY_OK || keyCode == KEY_OK1 || keyCode == KEY_OK2) {
			keyBuff |= M_KEY_OK;

		} else if (keyCode == KEY_SOFT_R || keyCode == KEY_SOFT_R1) {
			keyBuff |= M_KEY_0;
			keyBuff |= M_KEY_KEY3;
			keyBuff |= M_KEY_SOFT_R;
			
		} else if (keyCode == KEY_0) {
			keyBuff |= M_KEY_0;
			keyBuff |= M_KEY_SOFT_R;
			
		} else if (keyCode == KEY_1) {
			keyBuff |= M_KEY_1;
			
		} else if (keyCode == KEY_CAIDAN || keyCode == KEY_CAIDAN1) {
			keyBuff |= M_KEY_1;
			
		} else if (keyCode == KEY_2) {
			keyBuff |= M_KEY_2;
			
		} else if (keyCode == KEY_3) {
			keyBuff |= M_KEY_3;
			
		} else if (keyCode == KEY_4) {
			keyBuff |= M_KEY_4;
			
		} else if (keyCode == KEY_5) {
			keyBuff |= M_KEY_5;
			
		} else if (keyCode == KEY_6) {
			keyBuff |= M_KEY_6;
			
		} else if (keyCode == KEY_7) {
			keyBuff |= M_KEY_7;
			
		} else if (keyCode == KEY_8) {
			keyBuff |= M_KEY_8;
			
		} else if (keyCode == KEY_9) {
			keyBuff |= M_KEY_9;
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public static void keyReset() {
		if (canClearKeycode) {
			keyBuff = 0;
			canClearKeycode = false;
		}
	}

	/**
	 * Unlike keyReset, this clears the buffer whether or not any key has been read.
	 */
	public static void keyClear() {
		keyBuff = 0;
		canClearKeycode = false;
	}

	/**
	 * All bits of mkey must be set, so iskeyPressed(M_KEY_SOFT_R) is true after either back or
	 * digit 0. A match marks the buffer for clearing on the next key event.
	 */
	public static boolean iskeyPressed(int mkey) {
		if ((keyBuff & mkey) == mkey) {
			canClearKeycode = true;
			return true;
		}
		return false;
	}

	public static boolean isTouched() {
		if (bTouched) {
			bTouched = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the id of the last active screen in the list, or 0 when none is active.
	 */
	public int getActiveScreenId(){
		int id = 0;
		for(int i=0;i<currScreenVer.size();i++){
			if(currScreenVer.elementAt(i).getActive()) id = currScreenVer.elementAt(i).screenId;
		}
		return id;
	}
	
}
