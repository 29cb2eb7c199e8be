/*
 * Runs a QR-code payment screen as a per-frame state machine driven by update(), with draw()
 * rendering from the same fields. On the fourth frame it asks the network handler for a code URL,
 * downloads and decodes the image, then plays a 50-frame result animation before either recording
 * the order and showing the code or returning to the payment selection screen. Showing the code
 * starts a background thread that polls the order result every two seconds. A successful poll sets
 * the static stage to the result stage, which counts 100 frames, marks the payment done, deletes
 * the stored order and closes the client.
 */
package com.ixtevik.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//微信支付和支付宝支付
class PayScreen extends Screen{
	public PayScreen(int id) {
		super(id);
	}
	//获取二维码
	int getFrm=0;
	//背景
	Image imgBg;
	//二维码
	Image imgTwoDimensionCode=null;
	/**
	 * Set once the download attempt ends, whether or not it succeeded; hasTwoDimensionCode tells
	 * whether the bytes decoded to a bitmap.
	 */
	boolean isTwoDimensionCodeEnd=false;
	boolean hasTwoDimensionCode=false;
	/**
	 * Counts frames after the attempt, capped at 100; 50 is the point at which update moves on.
	 */
	int showGetReultFrm=0;
	/**
	 * Runs 0 to 100 in the result stage; draw shows (100-n)/20 as a countdown, so n=30 shows 3.
	 */
	int showResultFrm=0;
	/**
	 * Set when the user backs out of this screen, which ends this screen's polling thread; a new
	 * screen has its own.
	 */
	public volatile boolean hasBack;

	//支付阶段
	public static final  int STAGE_GET_IMAGE=0;
	public static final  int STAGE_SHOW =1;
	public static final  int STAGE_GETRSULT=2;
	public static final  int STAGE_SHOWRESULT=3;
	/**
	 * Static and volatile because the polling thread writes it while the frame loop reads it;
	 * being shared by every instance, it is reset in init.
	 */
	public  static volatile int stage=STAGE_GET_IMAGE;
	//支付类型
	public static  int selectPayIndex = 0;
	//正在获取订单状态
	public static boolean isGetOrdering = false;
	@Override
	public void init() {
		// Resets every per-attempt field so a newly opened screen requests a fresh code.
		hasBack =false;
		showResultFrm=0;
		isTwoDimensionCodeEnd=false;
		hasTwoDimensionCode=false;
		stage=STAGE_GET_IMAGE;
		showGetReultFrm=0;
		getFrm=0;
		try {
			imgBg=Image.createImage("tordedexPay/bg.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void update() {
		switch (stage) {
			case STAGE_GET_IMAGE:
				if(isTwoDimensionCodeEnd){
					//获取结果动画执行
					if(showGetReultFrm<100){
						showGetReultFrm++;
					}
					// Setting stage here makes this branch, and so addOrder, run only once.
					if(hasTwoDimensionCode&&showGetReultFrm>=50){
						//动画结束后，切换状态
						stage=STAGE_SHOW;
						//进入充值订单持久化
						IxteVikClient.addOrder(IxteVikClient.orderCode_);
					}
					// Without a code this returns early, so getFrm stops counting and no second
					// download starts.
					if(!hasTwoDimensionCode){
						if(showGetReultFrm>=50){
							TordedexView.switchToScreen(new SelectPayScreen(0));
						}
						return;
					}
				}
				getFrm++;
				// Runs only on the fourth frame, synchronously inside this update call, so the
				// frame loop waits for every download attempt.
				if(getFrm==4){
					String url=TordedexView.netHander.getTwoDimensionCode(IxteVikClient.orderCode_,IxteVikClient.price_,IxteVikClient.bossId_,IxteVikClient.notifyUrl_,SelectPayScreen.paywayStr[selectPayIndex],IxteVikClient.productInfo_);
					byte[] data=null;
					Bitmap bp = null;
					try {
						System.out.println("url:"+url);
						// getImage uses this counter to limit its own retries, so it must be
						// cleared before each request.
						getImageNum = 0;
						data=getImage(url);
						System.out.println("getdata:");
						if(data!=null)
							System.out.println("data:"+data);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Set even when the request threw, so the failure path and message take over.
					isTwoDimensionCodeEnd=true;
					if(data!=null){
						bp = BitmapFactory.decodeByteArray(data, 0, data.length);
						hasTwoDimensionCode=bp!=null;
					}
					else{
						hasTwoDimensionCode=false;
					}
					if(bp!=null){

						imgTwoDimensionCode = Image.createImage(bp);
					}
				}
				break;
			case STAGE_SHOW:
			    // Stage changes before the thread starts, so only one polling thread is created.
			    stage= STAGE_GETRSULT;
				showResultFrm=0;
				new Thread(){
					public void run() {
						while(true){
							try {
								// Checked before each sleep, so backing out or an ended payment
								// stops polling within one cycle.
								if(IxteVikClient.isPayEnd||hasBack)
									return;
								Thread.sleep(2000);//两秒请求一次
								//开始请求
								isGetOrdering = true;
								boolean f=TordedexView.netHander.getOrderResult(IxteVikClient.orderCode_);
								isGetOrdering = false;
								if(f){
									stage = STAGE_SHOWRESULT;
									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
				break;
			case STAGE_SHOWRESULT:
				showResultFrm++;
				if(showResultFrm==100){
					IxteVikClient.isPayOk=true;
					IxteVikClient.resultInfo="消费成功";
					//SHOW结束后，持久化删除订单
					IxteVikClient.delectedOrder(IxteVikClient.orderCode_);
					IxteVikClient.close();
				}
				break;
		}
		if(stage!=STAGE_SHOWRESULT){
			// Back is accepted in every stage but the result stage, and only between order
			// queries; hasBack tells the polling thread to exit.
			if(TordedexView.iskeyPressed(TordedexView.M_KEY_SOFT_R)){
				if(!isGetOrdering){
					TordedexView.switchToScreen(new SelectPayScreen(1));
					hasBack=true;//没有获取到支付结果之前允许返回，否则不可以
					TordedexView.keyReset();
				}

			}
		}
	}
	public int getImageNum =0;
	/**
	 * Each call counts one attempt; a non-OK response leaves data null and recurses, so after a
	 * reset to 0 at most five attempts run. Exceptions propagate without a retry.
	 */
	public byte[] getImage(String path) throws Exception{
		getImageNum++;
		URL url=new URL(path);
		HttpURLConnection conn=(HttpURLConnection) url.openConnection();
		byte[] data=null;
		try {
			conn.setConnectTimeout(5*1000);
			conn.setRequestMethod("GET");
			InputStream in=conn.getInputStream();
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				data=readStream(in);
			}
		} finally {
			conn.disconnect();
		}
		if(data==null){
			if(getImageNum <5){
				return getImage(path);
			}
		}
		return data;
	}
	//读取数据
	/**
	 * @param inputStream
	 * @return 字节数组
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception{
		// Copies the stream in 1 KB chunks until end of stream, then closes both streams.
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		byte[] buffer=new byte[1024];
		int len=0;
		while((len=inputStream.read(buffer))!=-1){
			bout.write(buffer,0,len);
		}
		bout.close();
		inputStream.close();
		return bout.toByteArray();
	}
	public void draw(Graphics g) {
		g.drawImage(imgBg, SW/2,SH/2,3);
		// The result stage draws only the success text with its countdown.
		if(stage==STAGE_SHOWRESULT){
			g.setColor(0x00ffffff);
			g.drawString("消费成功("+(100-showResultFrm)/20+")",SW/2,SH/2,17);
			return;
		}
		g.setColor(0x00ffffff);
		if(!isTwoDimensionCodeEnd){
			g.drawString("正在获取二维码...", SW/2-180,SH/2,17);
		}
		g.setFont(TordedexView.largeFont);
		//标题
		g.drawString(SelectPayScreen.name[selectPayIndex],SW/2,SH/2-180, 17);
		g.setFont(TordedexView.currentFont);
		// price_ is divided by 100 for display in yuan, so 1990 shows as 19.9.
		float price=IxteVikClient.price_/100f;
		int x=SW/2;
		int y=SH/2-120;
		g.drawString("商品："+IxteVikClient.productInfo_,x,y,20);
		g.drawString("数量："+"1",x,y+35,20);
		g.drawString("单价："+price+"元",x,y+70,20);
		g.drawString("总金额："+price+"元",x,y+105,20);
		// Order codes longer than 25 characters are split, with the rest drawn 35 pixels lower and
		// 80 to the right.
		if(IxteVikClient.orderCode_.length()>25){
			g.drawString("订单号："+IxteVikClient.orderCode_.substring(0,25),x,y+140,20);
			g.drawString(IxteVikClient.orderCode_.substring(25,IxteVikClient.orderCode_.length()),x+80,y+175,20);
		}
		else{
			g.drawString("订单号："+IxteVikClient.orderCode_,x,y+140,20);
		}
		g.drawString("该订单10分钟内有效,扫码以后请不要退出该页面!", SW/2,SH/2+175,17);
		if(imgTwoDimensionCode!=null){
			//二维码下显示白底子
				g.setColor(0x00ffffff);
				// The white square is centred on the same point the code image is drawn at.
				g.fillRect(SW / 2 - 180 - 100, SH / 2 - 100 + 10, 200, 200);
			g.drawImage(imgTwoDimensionCode, SW / 2 - 180 , SH / 2   + 10, 3);
			// (n/3)%2 toggles every three frames, so the hint blinks: frames 0 to 2 hidden, 3 to 5
			// shown, then it stays on from frame 50.
			if(showGetReultFrm>=50||showGetReultFrm/3%2!=0){
				// Index 0, 1 or 2 picks the hint; any other index draws none.
				if(selectPayIndex == 0){
					g.setColor(0x00faf102);
					g.drawString("请用支付宝扫描左边的二维码!", x, y+210, 20);
				}else if(selectPayIndex == 1){
					g.setColor(0x00faf102);
					g.drawString("请用微信扫描左边的二维码!", x, y+210, 20);
				}else if(selectPayIndex == 2)
				{
					g.setColor(0x00faf102);
					g.drawString("请扫描左边的二维码!", x, y+210, 20);
				}
			}
		}
		else{
			if(isTwoDimensionCodeEnd){
				if(!hasTwoDimensionCode&&(showGetReultFrm>=80||showGetReultFrm/3%2!=0)){
					g.setColor(0x00faf102);
					g.drawString("获取二维码失败，请重试!",x,y+210,20);
				}
			}
			else{
				g.setColor(0x00faf102);
				g.drawString("请稍候!",x,y+210,20);
			}
		}
		
	}
	//清除函数
	public void clear() {
		// Only the background is released; the code image stays referenced.
		imgBg = null;
	}
}
