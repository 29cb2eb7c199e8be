/*
 * Shows the order's product and price, lets the player pick a payment method, then hands the
 * choice to PayScreen. update and draw both follow three states held in static flags: the order is
 * not yet submitted, submission failed, or the player is choosing. On its second frame update
 * submits the order to the pay server once. On failure it waits 40 frames and closes the pay as
 * not paid. While choosing, it reads left/right/OK/soft-right keys or a lifted touch, and toPay
 * writes the choice to PayScreen.selectPayIndex before switching; init reads the choice back from
 * there when PayScreen returns.
 */
package com.ixtevik.sdk;

import android.graphics.Point;

import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;

import java.io.IOException;

// 选择支付方式：支付宝、微信、扫码支付
class SelectPayScreen extends Screen {

	/**
	 * Index-aligned with paywayStr: method i is drawn as button i at BTN_X + i * BTN_GAP, and
	 * name.length bounds selectIndex.
	 */
	public static String[] name = { "支付宝支付", "微信支付", "扫码支付" };
	/**
	 * PayWay sent to getqrcode for each method, in the order of name.
	 */
	public static String[] paywayStr = { "alipay", "wxpay", "scanpay" };
	/**
	 * The pay server's TopupOrder is sent once per pay; PayScreen comes back here without a new
	 * order.
	 */
	public static boolean hasTopupOrder = false;
	/**
	 * Only meaningful once hasTopupOrder is true; it holds toupOrder's result.
	 */
	public static boolean isTopupSuccess = false;
	/**
	 * Where the last touch was lifted, in real pixels.
	 */
	public static Point g_ptUpPoint = new Point();

	// 支付方式按钮，设计坐标
	static final int BTN_X = SW / 2 - 490;
	static final int BTN_Y = SH / 2 + 20;
	static final int BTN_W = 300;
	static final int BTN_H = 100;
	static final int BTN_GAP = 340;

	Image imgBg;
	int selectIndex = 0;
	/**
	 * Frames counted before submitting and while the failure text shows; init zeroes both.
	 */
	int topupFrm = 0;
	int failFrm = 0;

	public SelectPayScreen(int id) {
		super(id);
	}

	public void init() {
		// Restores the last chosen method, so coming back from PayScreen highlights it again.
		selectIndex = PayScreen.selectPayIndex;
		topupFrm = 0;
		failFrm = 0;
		try {
			// If loading fails imgBg stays null, and Graphics.drawImage skips a null image, so the
			// screen draws without a background.
			imgBg = Image.createImage("tordedexPay/bg.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void update() {
		if (!hasTopupOrder) {
			// The blocking request runs on the second update, so the first frame can draw the wait text.
			topupFrm++;
			if (topupFrm == 2) {
				isTopupSuccess = TordedexView.netHander.toupOrder(IxteVikClient.orderCode_, IxteVikClient.bossId_,
						IxteVikClient.price_, IxteVikClient.notifyUrl_, IxteVikClient.cpId_, IxteVikClient.gameId_,
						IxteVikClient.userId_, IxteVikClient.gameExtend);
				// Set even when the request failed, so it runs only once; the failure then shows
				// through isTopupSuccess.
				hasTopupOrder = true;
			}
			return;
		}
		if (!isTopupSuccess) {
			// 提示订单提交失败，40帧后结束支付
			failFrm++;
			// Only frame 40 closes; later frames count past 40 without closing again.
			if (failFrm == 40) {
				IxteVikClient.isPayOk = false;
				IxteVikClient.resultInfo = "订单提交失败";
				IxteVikClient.close();
			}
			return;
		}
		// An else-if chain, so each frame does at most one action, and soft-right wins over the
		// rest.
		if (TordedexView.iskeyPressed(TordedexView.M_KEY_SOFT_R)) {
			IxteVikClient.isPayOk = false;
			IxteVikClient.resultInfo = "取消支付";
			IxteVikClient.close();
		} else if (TordedexView.iskeyPressed(TordedexView.M_KEY_LEFT)) {
			// Clamped to 0..name.length-1: left on the first method stays 0, right on the last
			// stays 2.
			selectIndex = Math.max(0, selectIndex - 1);
		} else if (TordedexView.iskeyPressed(TordedexView.M_KEY_RIGHT)) {
			selectIndex = Math.min(name.length - 1, selectIndex + 1);
		} else if (TordedexView.iskeyPressed(TordedexView.M_KEY_OK)) {
			toPay(selectIndex);
		} else if (TordedexView.isTouched()) {
			// Hit test in real pixels: the design rectangle is scaled, e.g. at 1.5 button 1 covers
			// x 735..1185 and y 570..720.
			for (int i = 0; i < name.length; i++) {
				int left = (int) ((BTN_X + i * BTN_GAP) * TordedexView.scaleWidht);
				int top = (int) (BTN_Y * TordedexView.scaleHeight);
				if (g_ptUpPoint.x >= left && g_ptUpPoint.x < left + (int) (BTN_W * TordedexView.scaleWidht)
						&& g_ptUpPoint.y >= top && g_ptUpPoint.y < top + (int) (BTN_H * TordedexView.scaleHeight)) {
					toPay(i);
				}
			}
		}
		// Only the choosing state resets keys; the submitting and failure states return before
		// this.
		TordedexView.keyReset();
	}

	void toPay(int index) {
		// Stored statically so the choice outlives this screen; init restores it when PayScreen
		// comes back.
		PayScreen.selectPayIndex = index;
		TordedexView.switchToScreen(new PayScreen(3));
	}

	public void draw(Graphics g) {
		// Anchor 3 is HCENTER|VCENTER, centring the background on the design centre; 17 below is
		// HCENTER|TOP.
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		g.setColor(0xffffff);
		if (!hasTopupOrder) {
			g.drawString("正在提交订单，请稍候...", SW / 2, SH / 2, 17);
			return;
		}
		if (!isTopupSuccess) {
			g.setColor(0xfaf102);
			g.drawString("订单提交失败，请稍后再试!", SW / 2, SH / 2, 17);
			return;
		}
		g.setFont(TordedexView.largeFont);
		g.drawString("请选择支付方式", SW / 2, SH / 2 - 200, 17);
		g.setFont(TordedexView.currentFont);
		g.drawString("商品：" + IxteVikClient.productInfo_, SW / 2, SH / 2 - 120, 17);
		// Divided by 100f, so a price_ of 600 prints as 6.0.
		g.drawString("价格：" + IxteVikClient.price_ / 100f + "元", SW / 2, SH / 2 - 80, 17);
		for (int i = 0; i < name.length; i++) {
			// 选中的按钮黄底黑字，其余灰底白字
			g.setColor(i == selectIndex ? 0xfaf102 : 0x555555);
			g.fillRect(BTN_X + i * BTN_GAP, BTN_Y, BTN_W, BTN_H);
			g.setColor(i == selectIndex ? 0x000000 : 0xffffff);
			// Anchor 3 centres each label inside its button.
			g.drawString(name[i], BTN_X + i * BTN_GAP + BTN_W / 2, BTN_Y + BTN_H / 2, 3);
		}
		g.setColor(0xffffff);
		g.drawString("左右键选择，确定键支付，返回键取消", SW / 2, SH / 2 + 175, 17);
	}

	public void clear() {
		// Drops the background so it can be collected once the screen is gone.
		imgBg = null;
	}
}
