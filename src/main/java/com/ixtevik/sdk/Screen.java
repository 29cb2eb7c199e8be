package com.ixtevik.sdk;

import com.tordedex.tv.sdk.utils.Graphics;

/**
 * Base of the pay screens. Its draw works in SW x SH design coordinates, and each new instance
 * resets consumed key state.
 */
abstract class Screen {

	/**
	 * Design resolution; TordedexView scales drawing from it to the real display size.
	 */
	public static int SW = 1280;
	public static int SH = 720;

	public int screenId = 0;

	private boolean isActive = false;

	public Screen(int screenId) {
		this.screenId = screenId;
		// Every new screen clears any key state already marked as consumed.
		TordedexView.keyReset();
	}

	public abstract void draw(Graphics g);

	public abstract void init();

	public abstract void update();

	public abstract void clear();

	public void setActive(boolean b) {
		isActive = b;
	}

	public boolean getActive() {
		return isActive;
	}
}
