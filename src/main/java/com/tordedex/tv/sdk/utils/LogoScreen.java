/*
 * Runs a splash sequence counted in update frames. Each picture in NetHander.pngs is faded in and
 * out for its logoTime. Next, the Guanggao stage shows NetHander.imgGuanggao until OK or a touch.
 * Then each NetHander.imgHuodong picture is shown in turn, and TVSDKView.isExit is set at the end.
 * update() advances the counters and calls toLogo, toGuanggao or toHuodong to switch stage, and
 * draw() paints imgLogo by the static stage. The static showIndex is reused as the position in
 * whichever list the stage walks, so each switch resets it.
 */
package com.tordedex.tv.sdk.utils;

import java.io.IOException;

class LogoScreen extends Screen{

	public static final int STAGE_LOGO=0,STAGE_GUANGGAO=1,STAGE_HUODONG=2;
	public static int stage;

	public int showFrm;
	int logoFrm=0;
	public int huodongIndex = 0;
	Image imgLogo;
	public static int showIndex;

	public LogoScreen(int sID){
		super(sID);
	}
	public void toLogo(){
		showFrm=0;
		logoFrm=0;
		if(showIndex>=NetHander.pngs.length){
			toGuanggao();
		}else{	
			stage=STAGE_LOGO;
			// Seconds become frames at 50 ms a frame: a logoTime of 3 gives 3*1000/50 = 60
			// updates.
			showFrm = (int) (NetHander.logoTime[showIndex]*1000/50);
			try {
				imgLogo = Image.createImage("/tordedexTvsdk/logo/"+NetHander.pngs[showIndex]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Incremented after loading, so showIndex points to the next logo and draw() sees a
			// value from 1 to pngs.length.
			showIndex++;
		}
	}
	
	
	public void init() {
		showIndex=0;
		logoFrm=0;
		toLogo();
	}
	public void toGuanggao(){
		logoFrm=0;
		showIndex=0;
		// The last logo must go, or update() never swaps in the advert image.
		imgLogo=null;
		stage=STAGE_GUANGGAO;
		// With no Guanggao image and its loading finished, the Guanggao stage is skipped straight
		// to Huodong.
		if(!NetHander.hasGuanggao && NetHander.getGuanggaoImageEnd){
			showIndex=0;
			toHuodong();
		}
	}
	public void toHuodong(){
		// Blocks the calling thread, polling every 100 ms, until the Huodong images have finished
		// loading.
		while(!NetHander.getHuodongImageEnd){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(NetHander.hasHuodong){
			if(showIndex>=NetHander.huodongShowTime.length){
				TVSDKView.isExit = true;
				imgLogo=null;
				NetHander.imgGuanggao = null;
			}else{
				stage=STAGE_HUODONG;
				logoFrm=0;
				// A negative show time leaves showFrm below zero, which update() treats as waiting
				// for OK or a touch instead of a timer.
				showFrm = (int) (NetHander.huodongShowTime[showIndex]*1000/50);
				imgLogo = Image.createImage(NetHander.imgHuodong[showIndex]);
				showIndex++;
			}
		}else{
			if(NetHander.getHuodongImageEnd){
				TVSDKView.isExit = true;
				imgLogo=null;
				NetHander.imgGuanggao = null;
			}
		}
	}
	public void update(){
		switch(stage){
		case STAGE_LOGO:
			if(imgLogo!=null){
				logoFrm++;
				if(logoFrm>=showFrm){//logo跳转
					toLogo();
				}
			}
			break;
		case STAGE_GUANGGAO:
			if(imgLogo==null){
				imgLogo = Image.createImage(NetHander.imgGuanggao);
			}
			if(NetHander.getGuanggaoImgLose){
				showIndex=0;
				toHuodong();
			}
			if ( TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK) || TVSDKView.isTouched()) { 
				showIndex=0;
				toHuodong();
				// As in the activity stage: the same press must not also skip the first picture.
				TVSDKView.keyReset();
			}
			break;
		case STAGE_HUODONG:
			if(NetHander.hasHuodong&&NetHander.getHuodongImageEnd){
				if(showFrm<0){
					if ( TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK) || TVSDKView.isTouched()) { 
						toHuodong();
						TVSDKView.keyReset();
					}
				}else{
					logoFrm++;
					if((logoFrm>=showFrm)|| TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK) || TVSDKView.isTouched()){ //活动跳转
						logoFrm=0;
						toHuodong();
						TVSDKView.keyReset();
					}
				}
			}
			break;
		}
	}
	
	public void draw(Graphics g){
		if(imgLogo!=null){
			switch(stage){
			case STAGE_LOGO:
				if(showIndex<=NetHander.pngs.length){
					g.setColor(0xffffff);
					g.fillRect(0, 0, SW, SH);
					//图片透明度变化
					int maxFrm=showFrm/3;
					if(logoFrm<maxFrm){
						g.setAlpha(255*(logoFrm)/(maxFrm));
					}else if(logoFrm<showFrm-maxFrm){
						g.setAlpha(255);
					}else{
						g.setAlpha(255-255*(logoFrm-(showFrm-maxFrm))/(maxFrm));
					}
				}
				if(imgLogo!=null){
					g.drawImage(imgLogo, SW/2, SH/2, 3);
				}
				break;
			case STAGE_GUANGGAO:
				if(imgLogo!=null){
					g.drawImage(imgLogo, SW/2, SH/2, 3);
				}
				break;
			case STAGE_HUODONG:
				if(imgLogo!=null){
					g.drawImage(imgLogo, SW/2, SH/2, 3);
				}
				break;
			}
		}
	}


	public void clear() {
		imgLogo=null;
		NetHander.imgGuanggao = null;
	}
	
}
