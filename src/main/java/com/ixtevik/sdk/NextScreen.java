/*
 * Shows a background image with a notice about too many unprocessed orders, then, after enough
 * update calls, marks the payment failed with that reason and closes the client.
 */
package com.ixtevik.sdk;

import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;

import java.io.IOException;

// 提示未处理订单过多，60帧后关闭支付界面
class NextScreen extends Screen {

	public NextScreen(int id) {
		super(id);

	}

	public int showFrm = 0;
	Image imgBg;
	boolean hasDraw = false;

	public void init() {
		showFrm = 0;
		hasDraw = false;
		try {
			imgBg = Image.createImage("tordedexPay/bg.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void update() {
		showFrm++;
		// Tests equality rather than >=, so close runs once even though the counter keeps rising.
		if (showFrm == 60) {
			IxteVikClient.isPayOk = false;
			IxteVikClient.resultInfo = "未处理订单太多";
			IxteVikClient.close();
		}
	}

	public void draw(Graphics g) {

		g.drawImage(imgBg, SW / 2,
				SH / 2, 3);
		g.setColor(0xffffff);
		g.drawString("当前未处理当单太多，请重新登录游戏！", SW / 2,
				SH / 2, 17);

	}

	public void clear() {

	}

}
