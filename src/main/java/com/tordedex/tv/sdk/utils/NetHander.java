/*
 * Implements the client side of a signed HTTP API for a TV game SDK: user lookup, login and
 * heartbeat, product configuration, order creation and result reporting, monthly-plan queries, and
 * ad and event image downloads, plus device-identity helpers. Each request method builds its query
 * string through put, which also appends every value to the shared sign field; the constructor key
 * is added last and the uppercase MD5 of that text is sent as the sign parameter. doSend runs the
 * HTTP call on a worker thread and polls the static receiveString for about ten seconds, so the
 * synchronized request methods block their caller. Session and order data live in static fields
 * that one call fills and a later call sends, so heartBeat and logOut send what login stored, and
 * topupResult and gamePropNotify send the order code that toupOrder stored.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetHander implements Runnable {
	/**
	 * Context for toasts, system services, assets and the logo intent; getMac, getDeviceUDID,
	 * showInfo and showLogo dereference it, so it has to be set before any of them runs.
	 */
	public static Activity activity;
	public static Intent intent;
	/**
	 * Instance used by the static startHeartBeat and showLogo; the heartbeat thread stops once
	 * this is null.
	 */
	public static  NetHander netHander ;
	public static  RmsAdapter rms = RmsAdapter.getInstance();
	public static boolean isNetGame;
	/**
	 * Sent pipe-encoded by put (isEncodeValue true) in getUserIdFromServer, login and
	 * getUserIdFromServerForBaoyue.
	 */
	public static String deviceId="";
	public static String userId="";  //游戏登陆得用户id
	public static String payWay="";
	public static String bossId="";
	public static String cpId="";
	public static String sdkLoginTime=""; //登陆时返回的参数，在heartBeat，logOut中使用。
	public static String sdkSessionId=""; //登陆时返回的参数，在heartBeat，logOut中使用。
	public static String gameName="";//
	public static String englishName="";//
	/**
	 * Parallel lists filled by get3rdConfig; each starts as ten "offLine" entries from
	 * initStringArrays and is then replaced by an array as long as the matching server list.
	 */
	public static String[] productNameList;
	public static String[] productInfoList;
	public static String[] threeRdProductIdList;
	public static String[] threeRdCpId;
	public static String[] threeRdGameId;
	public static String[] productIdList;
	/**
	 * Prices parsed from the server's PMoney list, one int per entry.
	 */
	public static int[] threeRdpriceList;
	public static String notifyUrl="";
	public static String orderCode="";
	public static String productId="";
	public static String threeRdProductId="";
	public static String gameExtend="";
	public static String productName="";
	public static String productInfo="";
	public static int threeRdprice=0;

	/**
	 * Set by getUserIdFromServer and getUserIdFromServerForBaoyue, and by login only while it is
	 * still empty.
	 */
	public static String sdkUserId="";
	public static String sdkUserToken="";
	public static String gameVersion="";
	public static String gameId="";
	public static String key=""; //秘钥
	public static String[] pngs;

	public static float[] logoTime;
	
	public static String sdkVersion=""; 
	public static String sdkNotifyUrl="";
	/**
	 * Order code that toupOrder stores from ManySDK_OrderCode; topupResult, topupResultBaoyue,
	 * gamePropNotify, payForBeijingliantong and checkPassword all send it.
	 */
	public static String threeRdOrderCode="";
	/**
	 * Filled from PlayTime and EndTime by getMonthInfo; they stay "0" until a successful reply
	 * arrives.
	 */
	public static String monthFreeRemainTime="0";
	public static String monthEndTime="0";
	
	//huodong images	
	public static String[] huodongImages; 
	/**
	 * Filled by getHuodong only when the server list is non-empty, so an empty list keeps the
	 * previous array.
	 */
	public static float[] huodongShowTime;
	/**
	 * Third-party payment outcome that callers set and topupResult and topupResultBaoyue report.
	 */
	public static String threeRdReturnOrderCode="";
	public static String threeRdReturnPayInfo="";
	public static String threeRdReturnPayResult="";
	public static String threeRdUserId="";
	
	public static String payforBeijingliantongInfo="";
	
	/**
	 * serverUrl is built from this value during construction, because field initializers run in
	 * declaration order; assigning yuming later does not change serverUrl.
	 */
	public String yuming="api.service.example";
	public String serverUrl="https://" + yuming + "/tvsdk/sdk/";
	/**
	 * Written by the worker thread in run and polled by doSend; volatile so the polling thread
	 * sees that write. Every request overwrites it with its own latest response.
	 */
	public static volatile String receiveString="";
	/**
	 * Appended as the final piece of every sign string before hashing.
	 */
	public String sendKey="";
	public static String mac = "";
	public Random random = new Random();
	/**
	 * Selects the OperationType value that logOut sends.
	 */
	private static boolean isHandle=false;
	public static String guanggaoDDR="";
	/**
	 * Accumulator reset at the start of each request; put appends each value in call order, so the
	 * order of put calls defines the signed text.
	 */
	String sign="";
	public static boolean hasGuanggao=false;
	public static boolean hasHuodong=false;
	public static boolean getHuodongImageEnd=false;
	public static boolean getGuanggaoImageEnd=false;
	public static boolean getHuodongImgLose=false;
	public static boolean getGuanggaoImgLose=false;
	/**
	 * Passes the URL from doSend to run through this instance field.
	 */
	public String sendUrl="";
	public static Bitmap[] imgHuodong;
	public static Bitmap imgGuanggao ;
	/**
	 * Attempt counter for getImage; image loaders reset it to 0 before each download.
	 */
	public static int getImageNum=0;
	
	public static void setControlMode(boolean mode){
		isHandle=mode;
}
	
	public NetHander(String key_) {
		sendKey=key_;
	}

	
	
	/**
	 * On Result 0 the Description text becomes sdkUserId; a nonzero Result leaves it unchanged; an
	 * unparsable reply, including the empty string after a timeout, clears it.
	 */
	public synchronized void getUserIdFromServer(String extend){
		sign="";
		String url = serverUrl + "GetUserID.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"C_3rd_UserID",threeRdUserId,false);
		url=put(url,"DeviceID",deviceId,true);
		url=put(url,"Extend",extend,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		url=put(url,"PayWay",payWay,false);
		url=put(url,"Version",gameVersion,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","getUserIdFromServer url:"+url);
		receiveString=doSend(url);
		Log.d("sys","getUserIdFromServer:"+receiveString);
		
		String description="";
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int result=job1.getInt("Result");
			if(result==0){
				description=job1.getString("Description");
				sdkUserId=description;
			}
		} catch (JSONException e) {
			sdkUserId="";
			e.printStackTrace();
		};
	}
	

	 
	/**
	 * The Description value is itself a JSON string, so it is parsed a second time. On a failed or
	 * unparsable reply the session fields keep their previous values.
	 */
	public synchronized void login(){
		sign="";
		
		String url = serverUrl + "login.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"C_3rd_UserID",threeRdUserId,false);
		url=put(url,"DeviceID",deviceId,true);
		url=put(url,"Extend","",false);
		url=put(url,"Game_UserID",userId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		url=put(url,"PayWay",payWay,false);
		url=put(url,"Version",gameVersion,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","login url:"+url);
		receiveString=doSend(url);
		Log.d("sys","login:"+receiveString);
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int result=job1.getInt("Result");
			if(result==0){
				JSONObject job2 = new JSONObject(job1.getString("Description"));
				if(sdkUserId==null||sdkUserId.equals("")){
				sdkUserId=job2.getString("ManySDK_UserID");
				}
				sdkUserToken=job2.getString("ManySDK_UserToken");
				sdkSessionId=job2.getString("SessionID");
				sdkLoginTime=job2.getString("LoginTime");
			 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};
	}
	/**
	 * The reply is stored in receiveString but not parsed, so the caller cannot tell whether the
	 * logout succeeded.
	 */
	public synchronized void logOut(){
		sign="";
		
 		String url = serverUrl + "logout.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"LoginTime",""+sdkLoginTime,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		url=put(url,"OperationType",isHandle?"shoubing":"yaokongqi",false);
		url=put(url,"SessionID",sdkSessionId,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","logOut url:"+url);
		receiveString=doSend(url);
		Log.d("sys","logOut:"+receiveString);
	 	 
	}
	
 
	/**
	 * Driven by startHeartBeat; like logOut, the reply is not parsed.
	 */
	public synchronized void heartBeat(){
		sign="";
		
		String url = serverUrl + "HeartBeat.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"LoginTime",sdkLoginTime,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"SessionID",sdkSessionId,false);

		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","heartBeat url:"+url);
		receiveString=doSend(url);
		Log.d("sys","heartBeat:"+receiveString);	 
	}
	
	 
	/**
	 * Placeholder values that remain in place when get3rdConfig gets no usable reply.
	 */
	public  void initStringArrays(){
		productNameList=new String[10];
		for(int i=0;i<productNameList.length;i++){
			productNameList[i]="offLine";
		}
		
		productInfoList=new String[10];
		for(int i=0;i<productInfoList.length;i++){
			productInfoList[i]="offLine";
		}
		
		threeRdProductIdList=new String[10];
		for(int i=0;i<threeRdProductIdList.length;i++){
			threeRdProductIdList[i]="offLine";
		}
		
		threeRdCpId=new String[10];
		for(int i=0;i<threeRdCpId.length;i++){
			threeRdCpId[i]="offLine";
		}
		threeRdGameId=new String[10];
		for(int i=0;i<threeRdGameId.length;i++){
			threeRdGameId[i]="offLine";
		}
		
		productIdList=new String[10];
		for(int i=0;i<productIdList.length;i++){
			productIdList[i]="offLine";
		}
		
		threeRdpriceList=new int[10];
		for(int i=0;i<threeRdpriceList.length;i++){
			threeRdpriceList[i]=0;
		}
		
	}
	/**
	 * Defaults are reset first, so a failed request leaves "offLine" placeholders rather than the
	 * previous configuration. Each list arrives as a JSON string inside Description and is parsed
	 * on its own; if parsing stops part way, lists filled before the failure keep server values
	 * and later ones keep defaults. Each array takes its own list's length.
	 */
	public synchronized void get3rdConfig(){
		initStringArrays();
		sign="";		
		String url = serverUrl + "Get3rdconfig.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","get3rdConfig:"+url);
		receiveString=doSend(url);
		Log.d("sys","get3rdConfig:"+receiveString);
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int result=job1.getInt("Result");
			if(result==0){
				JSONObject job2 = new JSONObject(job1.getString("Description"));
				
				sdkNotifyUrl=job2.getString("tvsdkNotify");
				gameName=job2.getString("GameName");
				englishName=job2.getString("EnglishName");
				
				JSONArray jsonArry=new JSONArray(job2.getString("PName"));
				productNameList=new String[jsonArry.length()];
				for(int i=0;i<jsonArry.length();i++){
					productNameList[i]=""+jsonArry.getString(i);
				}
				
				
				JSONArray jsonArry2=new JSONArray(job2.getString("PDes"));
				productInfoList=new String[jsonArry2.length()];
				for(int i=0;i<jsonArry2.length();i++){
					productInfoList[i]=""+jsonArry2.getString(i);
				}
				
				
				JSONArray jsonArry3=new JSONArray(job2.getString("C3rdP"));
				threeRdProductIdList=new String[jsonArry3.length()];
				for(int i=0;i<jsonArry3.length();i++){
					threeRdProductIdList[i]=""+jsonArry3.getString(i);
				}
				
				
				JSONArray jsonArry4=new JSONArray(job2.getString("CPKey"));
				threeRdCpId=new String[jsonArry4.length()];
				for(int i=0;i<jsonArry4.length();i++){
					threeRdCpId[i]=""+jsonArry4.getString(i);
				}
				
				
				JSONArray jsonArry5=new JSONArray(job2.getString("GameKey"));
				threeRdGameId=new String[jsonArry5.length()];
				for(int i=0;i<jsonArry5.length();i++){
					threeRdGameId[i]=""+jsonArry5.getString(i);
				}
				
				JSONArray jsonArry6=new JSONArray(job2.getString("ManySDKP"));
				productIdList=new String[jsonArry6.length()];
				for(int i=0;i<jsonArry6.length();i++){
					productIdList[i]=""+jsonArry6.getString(i);
				}
				
				JSONArray jsonArry7=new JSONArray(job2.getString("PMoney"));
				threeRdpriceList=new int[jsonArry7.length()];
				for(int i=0;i<jsonArry7.length();i++){
					// Each PMoney entry is a string parsed to an int, so "600" becomes 600.
					threeRdpriceList[i]=Integer.parseInt(jsonArry7.getString(i));
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};
	}
	
	 
	 
	/**
	 * Sends the product and user fields the caller set, with Money taken from threeRdprice.
	 * Returns true and stores threeRdOrderCode only on Result 0; a nonzero Result or an unparsable
	 * reply returns false.
	 */
	public synchronized boolean toupOrder(){
		sign="";
		boolean result=false;
		
		String url = serverUrl + "TopupOrder.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"C_3rd_ProductID",threeRdProductId,false);
		url=put(url,"C_3rd_UserID",threeRdUserId,false);
		url=put(url,"Extend","",false);
		url=put(url,"Game_Extend",gameExtend,false);
		url=put(url,"Game_notify_url",notifyUrl,false);
		url=put(url,"Game_OrderCode",orderCode,false);
		url=put(url,"Game_UserID",userId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_ProductID",productId,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		url=put(url,"ManySDK_UserToken",sdkUserToken,false);
		url=put(url,"Money",""+threeRdprice,false);
		url=put(url,"PayWay",payWay,false);
		url=put(url,"Version",gameVersion,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","toupOrder:"+url);	
		receiveString=doSend(url);
		Log.d("sys","toupOrder:"+receiveString);
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int re=job1.getInt("Result");
			if(re==0){
				JSONObject job2 = new JSONObject(job1.getString("Description"));
				threeRdOrderCode=job2.getString("ManySDK_OrderCode");
				result=true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};	
		return result;
	}
	

	 

	/**
	 * Reports the third-party payment result for threeRdOrderCode; returns true only on Result 0.
	 */
	public synchronized boolean topupResult(){
		sign="";
		boolean result=false;
		
		String url = serverUrl + "TopupResult.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"C_3rd_OrderCode",threeRdReturnOrderCode,false);
		url=put(url,"C_3rd_UserID",threeRdUserId,false);
		// Only this value is pipe-encoded, so "ok" enters both the sign and the URL as
		// "|111||107|" before URL escaping.
		url=put(url,"Description",threeRdReturnPayInfo,true);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_OrderCode",threeRdOrderCode,false);
		url=put(url,"PayWay",payWay,false);
		url=put(url,"result",threeRdReturnPayResult,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","topupResult:"+url);
		receiveString=doSend(url);
		Log.d("sys","topupResult:"+receiveString);
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int re=job1.getInt("Result");
			if(re==0){
				result=true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};	
		return result;
	}
	

	/**
	 * Returns Description on Result 0, otherwise ""; showLogo stores this as guanggaoDDR, and
	 * getGuanggaoImage downloads it as a URL.
	 */
	public synchronized String getGuanggao(){
		sign="";
		String description="";
		
		String url = serverUrl + "Getggimg.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","getGuanggao:"+url);	
		receiveString=doSend(url);
		Log.d("sys","getGuanggao:"+receiveString);
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int re=job1.getInt("Result");
			if(re==0){
				description=job1.getString("Description");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};	
		return description;
	}
	
	
	
	
	
	/**
	 * Fills huodongImages and huodongShowTime from the Pictures and ShowTimes lists in the
	 * Description JSON; getHuodongImages later downloads each picture URL.
	 */
	public synchronized void getHuodong(){
		sign="";
		
		String url = serverUrl + "GetEvent.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"Game_UserID",userId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","getHuodong:"+url);
		receiveString=doSend(url);
		Log.d("sys","getHuodong:"+receiveString);
		
		
		
		

		try {
			JSONObject job1 = new JSONObject(receiveString);
			int result=job1.getInt("Result");
			if(result==0){
				String desp=job1.getString("Description");
				Log.d("sys","ret:"+desp);
				JSONObject job2 = new JSONObject(desp);
				
				JSONArray jsonArry=new JSONArray(job2.getString("Pictures"));
				if(jsonArry.length()>0){
					huodongImages=new String[jsonArry.length()];
					for(int i=0;i<jsonArry.length();i++){
						huodongImages[i]=""+jsonArry.getString(i);
					}
				}
				
				
				JSONArray jsonArry2=new JSONArray(job2.getString("ShowTimes"));
				if(jsonArry2.length()>0){
					huodongShowTime=new float[jsonArry2.length()];
					for(int i=0;i<jsonArry2.length();i++){
						huodongShowTime[i]=Float.parseFloat(jsonArry2.getString(i));
					}
				}
				
				
				
				
				// These checks only log whether the two lists line up; nothing is cleared when
				// their lengths differ.
				if(huodongImages==null||huodongShowTime==null||(huodongImages.length!=huodongShowTime.length)){
					if((huodongImages==null)||(huodongShowTime==null)){
						System.out.println("huodongImages null,huodongShowTime null");
					}else{
						System.out.println("huodongImages and huodongShowTimes has difference num");
					}
				}else{
					System.out.println("get same num for huodongImages and huodongShowTimes");
				}				
				
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		};
						
	}
	

	/**
	 * Returns the raw response text, or "" after a timeout; action is always "token". uti_1_1 and
	 * uti_1_1_test differ only in the endpoint.
	 */
	public synchronized String uti(String data){
		sign="";
		
		String url = serverUrl + "uti.ashx";
		
		url=put(url,"action","token",false);
		url=put(url,"BossID",bossId,false);
		url=put(url,"data",data,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"PayWay",payWay,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","send uti:"+url);
		receiveString=doSend(url);
		Log.d("sys","uti:"+receiveString);
		
		return receiveString;
		
	}
	
	public synchronized String uti_1_1(String data){
		sign="";
		
		String url = serverUrl + "uti1_1.ashx";
		
		url=put(url,"action","token",false);
		url=put(url,"BossID",bossId,false);
		url=put(url,"data",data,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"PayWay",payWay,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","send uti:"+url);
		receiveString=doSend(url);
		Log.d("sys","uti:"+receiveString);
		
		return receiveString;
		
	}
	
	public synchronized String uti_1_1_test(String data){
		sign="";
		
		String url = serverUrl + "uti_TencentTest.ashx";
		
		url=put(url,"action","token",false);
		url=put(url,"BossID",bossId,false);
		url=put(url,"data",data,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"PayWay",payWay,false);
		
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","send uti:"+url);
		receiveString=doSend(url);
		Log.d("sys","uti:"+receiveString);
		
		return receiveString;
		
	}
	
	
	
	/**
	 * Returns a JSON array string of the Game_OrderCode entries whose OrderPaySatus entry at the
	 * same index is "1".
	 */
	public synchronized String getOrderStatus(String orderCode){
		sign="";
		
		String url = serverUrl + "GetOrderStatus.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_OrderCode",orderCode,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		
		Log.d("sys","getOrderStatus:"+url);
		receiveString=doSend(url);
		Log.d("sys","getOrderStatus:"+receiveString);
		
		
		// Starts empty, so every path returns an array string and the caller gets "[]" for an
		// empty reply, a nonzero Result or a parse failure.
		JSONArray jsonArry=new JSONArray();
		
		if(receiveString==null||receiveString.equals("")){
			return jsonArry.toString();
		}
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int result=job1.getInt("Result");
			if(result==0){
				JSONObject job2 = new JSONObject(job1.getString("Description"));
				 JSONArray jsonArry2=new JSONArray(job2.getString("OrderPaySatus"));
				 
				 JSONArray jsonArry3=new JSONArray(job2.getString("Game_OrderCode"));
				 // Statuses ["1","0","1"] with codes ["a","b","c"] yield ["a","c"]; the status
				 // list sets the loop length, so the code list must be at least as long.
				 for(int i=0;i<jsonArry2.length();i++){
					 if(jsonArry2.getString(i).equals("1")){
						 jsonArry.put(jsonArry3.getString(i));
					 }
				 }
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};
		
		
		return jsonArry.toString();
	}
	
	
	
	
	/**
	 * Reports the game's delivery result for threeRdOrderCode; returns true only on Result 0.
	 */
	public synchronized boolean gamePropNotify(int result){
		sign="";
		boolean resultB=false;
		
		String url = serverUrl + "GamePropNotify.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_OrderCode",threeRdOrderCode,false);
		url=put(url,"Result",""+result,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		
		Log.d("sys","gamePropNotify:"+url);
		receiveString=doSend(url);
		Log.d("sys","gamePropNotify:"+receiveString);
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int result_=job1.getInt("Result");
			if(result_==0){
				resultB=true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};
		
		return resultB;
	}
	
	 

	/**
	 * Returns 1 when the first status is "1", 2 when it is "2", and 0 for any other status, an
	 * empty list, an empty reply or a parse failure.
	 */
	public synchronized int getOrderIsEnd(String orderCode){
		int ret=0;		
		
		// Wraps one code in a JSON array, so A1 becomes ["A1"], the form GetOrderStatus receives
		// in getOrderStatus.
		orderCode="[\""+orderCode+"\"]";
 		sign="";
		
		String url = serverUrl + "GetOrderStatus.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_OrderCode",orderCode,false);

		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		
		Log.d("sys","getOrderIsEnd:"+url);
		receiveString=doSend(url);
		Log.d("sys","getOrderIsEnd:"+receiveString);
		
		
		
		if(receiveString==null||receiveString.equals("")){
			return 0;
		}
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int result=job1.getInt("Result");
			if(result==0){
				JSONObject job2 = new JSONObject(job1.getString("Description"));
				 JSONArray jsonArry2=new JSONArray(job2.getString("OrderPaySatus"));
				 if(jsonArry2.length()>0){
					 if(jsonArry2.getString(0).equals("1")){
						 ret=1;  //成功
					 }else if(jsonArry2.getString(0).equals("2")){
						 ret=2;  //失败
					 }
				 }
				 
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};
		
		
		return ret;
	}
	


	/**
	 * On Result 0 the Description text is returned; the fallback noted below covers every other
	 * case.
	 */
	public synchronized String getPassword(String userId_){
		sign="";
	 
 		String url = serverUrl + "GetUserPassword.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_UserID",userId_,false);

		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		
		Log.d("sys","send uti:"+url);
		receiveString=doSend(url);
		// falls back to the raw response when no password can be parsed
		String result=receiveString;
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int resultC=job1.getInt("Result");
			if(resultC==0){
				result=job1.getString("Description");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};
		
		
		return result;
	}
	
	
	/**
	 * Stores Description in payforBeijingliantongInfo whether the Result is 0 or not; the return
	 * is true only on Result 0.
	 */
	public synchronized boolean payForBeijingliantong(int Money,String UserToken,String UserCode){
		sign="";
		boolean result=false;
		String url = serverUrl + "TopupOrder_BJLT.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"Money",""+Money,false);
		url=put(url,"OrderCode",threeRdOrderCode,false);
		url=put(url,"UserID",UserCode,false);
		url=put(url,"UserToken",UserToken,false);
		url=put(url,"Version","1.0",false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","payForBeijingliantong url:"+url);	
		receiveString=doSend(url);
		Log.d("sys","payForBeijingliantong:"+receiveString);
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int re=job1.getInt("Result");
			if(re==0){
				payforBeijingliantongInfo=job1.getString("Description");
				Log.d("sys","payforbeijingliantong Description:"+job1.getString("Description"));
				result=true;
			}else{
				payforBeijingliantongInfo=job1.getString("Description");
				Log.d("sys","payforbeijingliantong Description:"+job1.getString("Description"));
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};	
		return result;
	}
	
	
	/**
	 * Maps any int into [0, max): with tmp -7 and max 5, -7 % 5 is -2, plus 5 gives 3, and 3 % 5
	 * is 3. A max of 0 throws ArithmeticException.
	 */
	public  int getRandom(int max){
		int tmp=random.nextInt();
		return (tmp%max+max)%max;
	}
	
	/**
	 * SPID, then "001", then a 14-digit yyyyMMddHHmmss timestamp, then a random number below
	 * 100000000 that is not zero-padded, so its length varies.
	 */
	private String getSeqNO(String SPID){
		String temp1=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		
		return SPID+"001"+temp1+getRandom(100000000);
	}
	
	/**
	 * Returns true only when Result is 0 and Description equals "success"; a fresh SeqNO is built
	 * for each call.
	 */
	public synchronized boolean checkPassword(String Password,String staticToken,String UserCode,String SPID){
		boolean result=false;
		sign="";
		String url = serverUrl + "CheckPassword_BJLT.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"AuthCode","",false);
		url=put(url,"OrderCode",threeRdOrderCode,false);
		url=put(url,"Password",Password,false);
		url=put(url,"SeqNO",getSeqNO(SPID),false);
		url=put(url,"SPID",SPID,false);
		url=put(url,"UserCode",UserCode,false);
		url=put(url,"UserToken",staticToken,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		receiveString=doSend(url);
		Log.d("sys","checkPassword:"+receiveString);
		

	 
		try {
			JSONObject job = new JSONObject(receiveString);
			int resultC = job.getInt("Result");
			
			if (resultC==0) {
				if (job.getString("Description").equals("success")) {
					result = true;
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same flow as getUserIdFromServer without C_3rd_UserID: Description becomes sdkUserId on
	 * Result 0, and an unparsable reply clears it.
	 */
	public synchronized void getUserIdFromServerForBaoyue(String extend){
		sign="";
		String url = serverUrl + "GetUserID_Month.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"DeviceID",deviceId,true);
		url=put(url,"Extend",extend,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		url=put(url,"PayWay",payWay,false);
		url=put(url,"Version",gameVersion,false);
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","getUserIdFromServer url:"+url);
		receiveString=doSend(url);
		Log.d("sys","getUserIdFromServer:"+receiveString);
		
		String description="";
		
		try {
			JSONObject job = new JSONObject(receiveString);
			int resultC = job.getInt("Result");
			if (resultC == 0) {
				description = job.getString("Description");
				
				sdkUserId = description;
			}
		} catch (JSONException e) {
			sdkUserId = "";
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns PlayStatus as an int and stores the remaining play time and end time. This catch
	 * takes any Exception, so a non-numeric PlayStatus also yields 0 and leaves the two time
	 * fields unchanged.
	 */
	public synchronized int getMonthInfo(){
		int playStatus=0;
		sign="";
		
		String url = serverUrl + "GetMonthInfo.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		 
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","send getMonthInfo:"+url);
		receiveString=doSend(url);
		Log.d("sys","getMonthInfo:"+receiveString);
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int re=job1.getInt("Result");
			if(re==0){
				JSONObject job2 = new JSONObject(job1.getString("Description"));
				playStatus=Integer.parseInt(job2.getString("PlayStatus"));
				monthFreeRemainTime=job2.getString("PlayTime");
				monthEndTime=job2.getString("EndTime");
				
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		};
		
		return playStatus;
	}
	
	/**
	 * Like topupResult, but also sends sdkUserId and the month status, and returns true only when
	 * Result is 0 and Description matches the exact string compared below.
	 */
	public synchronized boolean topupResultBaoyue(String monthstatus){
		sign="";
		boolean result=false;
		
		String url = serverUrl + "TopupResult_Month.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"C_3rd_OrderCode",threeRdReturnOrderCode,false);
		url=put(url,"Description",threeRdReturnPayInfo,true);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_OrderCode",threeRdOrderCode,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		url=put(url,"MonthStatus",monthstatus,false);
		url=put(url,"PayWay",payWay,false);
		url=put(url,"result",threeRdReturnPayResult,false);
		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","topupResultBaoyue:"+url);
		receiveString=doSend(url);
		Log.d("sys","topupResultBaoyue:"+receiveString);
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int re=job1.getInt("Result");
			if(re==0){
				if(job1.getString("Description").equals("sucess")){
					result=true;
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		};	
		return result;
	}
	
	/**
	 * Returns true only when Result is 0 and Description is "0"; any other reply, including a
	 * timeout, returns false.
	 */
	public synchronized boolean heartBeatBaoyue(){
		boolean result=false;
		sign="";
		
		
		String url = serverUrl + "HeartBeat_Month.ashx";
		
		url=put(url,"BossID",bossId,false);
		url=put(url,"LoginTime",sdkLoginTime,false);
		url=put(url,"ManySDK_GameID",gameId,false);
		url=put(url,"ManySDK_UserID",sdkUserId,false);
		url=put(url,"SessionID",sdkSessionId,false);

		
		sign+=sendKey;
		sign=md5s(sign);
		url+="&sign="+sign;
		Log.d("sys","heartBeatBaoyue url:"+url);
		receiveString=doSend(url);
		Log.d("sys","heartBeatBaoyue:"+receiveString);	
		
		try {
			JSONObject job1 = new JSONObject(receiveString);
			int re=job1.getInt("Result");
			if(re==0){
				if(job1.getString("Description").equals("0")){
					result=true;//登陆状态验证成功
				}else{
					result=false;
				}
				
				}
		} catch (JSONException e) {
			e.printStackTrace();
		};	
	 
		return result;	
	}
	
 
	/**
	 * Appends key=value to url and the same value to sign. With isEncodeValue the value is first
	 * pipe-encoded by encode; Uri.encode then escapes it for the URL only, so sign holds the
	 * unescaped text.
	 */
	private String put(String url, String key, String value,
			boolean isEncodeValue) {

		// The first parameter opens the query with '?', later ones use '&': "x.ashx" with BossID 7
		// becomes "x.ashx?BossID=7", and sign becomes "7".
		if (url.indexOf("?") == -1) {
			sign += isEncodeValue ? encode(value) : value;
			url += "?" + key + "=" + Uri.encode(isEncodeValue ? encode(value) : value);
		} else {
			sign += isEncodeValue ? encode(value) : value;
			url += "&" + key + "=" + Uri.encode(isEncodeValue ? encode(value) : value);
		}
		return url;
	}

	@Override
	public void run() {
		// Runs on the worker thread that doSend starts; the HTTP call happens outside the lock so
		// doSend is never blocked while waiting for the network.
		String ret = doSend_(sendUrl);
		synchronized (NetHander.class) {
			// A request that doSend no longer waits for must not answer a later one.
			if (sender == Thread.currentThread()) {
				receiveString = ret;
			}
		}
	}

	/**
	 * Counts doSend_ attempts for the current request; doSend resets it before each new request.
	 */
	private int sendNum = 0;
	/**
	 * The worker whose result is still awaited; run compares itself against this under the class
	 * lock.
	 */
	private static Thread sender;

	/**
	 * Clears receiveString and registers the new worker under the class lock before starting it,
	 * so the wait loop sees only this request's result.
	 */
	private String doSend(String url) {
		Thread worker = new Thread(this);
		synchronized (NetHander.class) {
			receiveString = "";
			sender = worker;
		}
		sendNum = 0;
		this.sendUrl = url;
		worker.start();
		int i = 0;
		// 50 polls of 200 ms wait about ten seconds at most; the loop ends early once run stores a
		// non-empty reply.
		while (receiveString.equals("") && i < 50) {
			i++;
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A timeout or a reply that is still empty shows a toast and returns "", which the
		// callers' JSON parsing then rejects.
		if(receiveString==null||receiveString.equals("")){
			showInfo("无法连接到服务器，稍后再试!");
		}
		
		return receiveString;
	}
	
	/**
	 * Toast needs a Looper on the thread that shows it, so a fresh thread prepares one, shows the
	 * toast and runs the loop.
	 */
	public static void showInfo(final String str) {

		new Thread() {
			public void run() {
				Looper.prepare();
				Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
				// The toast's looper ends once the toast is gone.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Looper.myLooper().quit();
					}
				}, 5000);
				Looper.loop();
			}
		}.start();

	}

	// Response body: 4-byte little-endian length followed by GB2312 text
	private String doSend_(String url) {
		// Incremented before the request so the retry check below sees how many attempts this
		// request has made.
		sendNum++;

		String ret = "";
		HttpURLConnection conn = null;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		byte[] tempBs0 = new byte[4];

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
 
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				ret = "no null";
				is = conn.getInputStream();
				bos = new ByteArrayOutputStream();
				// readFully blocks until exactly four length bytes arrive and throws EOFException
				// if the stream ends first.
				new DataInputStream(is).readFully(tempBs0);
				// The length prefix is little-endian: bytes 00 01 00 00 give 256.
				int tempBsSize = getInt(tempBs0);
				// Reads exactly the announced number of bytes; an early end throws EOFException,
				// which the outer catch turns into "" and a retry.
				for (int i = 0; i < tempBsSize; i++) {
					int tempBs1 = is.read();
					if (tempBs1 < 0) {
						throw new EOFException();
					}
					bos.write(tempBs1);
				}

				try {
					byte[] messageByte = bos.toByteArray();
					ret = new String(messageByte, "GB2312");
				} catch (Exception e) {
				}
			} else {
				ret = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}

		// An empty result retries recursively while sendNum is below 5, so one request makes at
		// most five attempts.
		if (ret == null || ret.equals("")) {
			if (sendNum < 5) {
				ret = doSend_(url);
			}
		}

		return ret;
	}

	/**
	 * Combines bytes little-endian, byte i shifted left by 8*i: {0x10,0,0,0} gives 16. A null
	 * array returns -1.
	 */
	private int getInt(byte[] bytes) {
		int i;
		if (bytes == null) {
			i = -1;
		} else {
 			int j = 0;
			for (i = 0; i < bytes.length; ++i)
				j += ((bytes[i] & 0xFF) << i * 8);
			i = j;
		}

		return i;
	}

	 

	/**
	 * Inverse of encode: text outside pipes is copied, and each number between a pair of pipes
	 * becomes one char, so "a|66|" gives "aB". A non-numeric code stops decoding and returns the
	 * text decoded so far.
	 */
	public  static  String deCode(String sb){

		String ret="";
		char []chars=sb.toCharArray();
		String strTemp="";
		boolean codeFlag=false;
		boolean reFlag=false;
		try{
			for(int i=0;i<chars.length;i++){
						if(!codeFlag){
							if(chars[i]=='|'){
								codeFlag=true;
								strTemp="";
							}else{
								ret+=chars[i];
							}
						}else{
								if(chars[i]=='|'){
									reFlag=true;
								}else{
									strTemp+=chars[i];
								}
						}
						
						if(reFlag){
							char tempC=(char)Integer.parseInt(strTemp);
							ret+=tempC;
							reFlag=false;
							codeFlag=false;
						}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			Log.d("sys", "decoding excption");
		}
		return ret;
	}
	
	/**
	 * Writes each char as its UTF-16 code between pipes: "A1" becomes "|65||49|". An empty string
	 * gives "".
	 */
	public static String encode(String inStr){
		String reStr = "";
		
		char []chars=inStr.toCharArray();
		int[] ret = new int[chars.length];
		for(int i=0;i<chars.length;i++){
			ret[i] = chars[i];
			reStr += "|" + ret[i] + "|";
		}	
		return reStr;
	 
	}

	/**
	 * Re-reads the platform-default bytes of str under newCharset; returns null for null input.
	 */
	public String changeCharset(String str, String newCharset)
			throws UnsupportedEncodingException {
		if (str != null) { 
			byte[] bs = str.getBytes(); 
			return new String(bs, newCharset); 
		}
		return null;
	}

 
	/**
	 * MD5 of the platform-default bytes, returned as 32 uppercase hex digits, or "" if MD5 is
	 * unavailable. Adding 256 turns a signed byte into 0..255, and values below 16 get a leading
	 * zero, so 0x0A becomes "0A".
	 */
	public static String md5s(String str) {
		MessageDigest algorithm = null;
		String pwd_str = "";
		try {
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(str.getBytes());
			byte[] pwdHash = algorithm.digest();

			StringBuffer hexString = new StringBuffer("");
			for (int i = 0; i < pwdHash.length; i++) {
				int j = pwdHash[i];
				if (j < 0)
					j = j + 256;
				if (j < 16)
					hexString.append("0");
				hexString.append(Integer.toHexString(j));
			}
			pwd_str = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return pwd_str.toUpperCase();
	}
	
	/**
	 * Same digest as md5s, but the hex stays lowercase.
	 */
	public static String md5S(String str) {
		MessageDigest algorithm = null;
		String pwd_str = "";
		try {
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(str.getBytes());
			byte[] pwdHash = algorithm.digest();

			StringBuffer hexString = new StringBuffer("");
			for (int i = 0; i < pwdHash.length; i++) {
				int j = pwdHash[i];
				if (j < 0)
					j = j + 256;
				if (j < 16)
					hexString.append("0");
				hexString.append(Integer.toHexString(j));
			}

			pwd_str = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return pwd_str;
	}

	/**
	 * Blocks the caller, polling every time milliseconds, until another thread sets
	 * TVSDKView.isExit true; showLogo sets it when there is nothing to show.
	 */
	public static void sleep(long time) {
		TVSDKView.isExit=false;
		while (!TVSDKView.isExit ) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns whatever WifiInfo reports, without the fallbacks that getDeviceUDID applies.
	 */
	public static String getMac(){
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		return info.getMacAddress();
	 
	}

	/**
	 * Despite its name, returns the uppercase MD5 of the composite id from getDeviceUDID.
	 */
	public static String getLocalMacAddressFromBusybox(){
		return md5s(getDeviceUDID());
	}
	
	
	/**
	 * Joins the Android ID, telephony device id, SIM serial and MAC with ':'. Each part becomes ""
	 * when unavailable or throwing, so a device with only an Android ID x and no MAC gives "x:::".
	 * Also stores the MAC in the static mac field.
	 */
	public static String getDeviceUDID(){ 
		String androidId="";
		String tmDevice="";
		String tmSerial="";
		try{
			androidId = Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID); 
			if(androidId==null)androidId="";
		}catch(Exception e){
			androidId = "";
		}

 
		 try{
			 TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE); 
 			 tmDevice = tm.getDeviceId(); 
 			 
			 if(tmDevice==null) tmDevice = "";
		}catch(Exception e){
			tmDevice = "";
		}
		 
		 try{
			 TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE); 
  			 tmSerial = tm.getSimSerialNumber();
  			 
 			if(tmSerial==null) tmSerial = "";
		}catch(Exception e){
			tmSerial = "";
		}
		 
		 {
			 try{ 
				 WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				 WifiInfo info = wifi.getConnectionInfo();	 
				 mac   = info.getMacAddress() ; 
				 Log.d("sys", "mac1:"+mac);
				 // The all-zero address counts as missing; the chain tries Wi-Fi, then busybox
				 // ifconfig, then the eth0 sysfs file, and ends with "".
				 if (mac==null||mac.equals("")||mac.equals("00:00:00:00:00:00")) {
					 mac = getMacOther();
				}
				 Log.d("sys", "mac2:"+mac);
				 if (mac==null||mac.equals("")||mac.equals("00:00:00:00:00:00")) {
					 mac = getMacForHisense();
				}
				 Log.d("sys", "mac3:"+mac);
				 if (mac==null||mac.equals("")||mac.equals("00:00:00:00:00:00")) {
					 mac = "";
				}
				 
				 
				
			 }catch(Exception e){
				 mac = "";
			 }
		 }
		 Log.d("sys", "get UUID1:"+androidId+":"+tmDevice+":"+tmSerial+":"+mac);
		 return androidId+":"+tmDevice+":"+tmSerial+":"+mac;
	 
	 
	}
	
	/**
	 * Returns the first line of the eth0 address file, or "" if the file is absent, empty or
	 * unreadable.
	 */
	public static String getMacForHisense(){
		 File file = new File("/sys/class/net/eth0/address"); 
	        if (file.exists()) {  
	            try {  
	                BufferedReader bfreader = new BufferedReader(new FileReader(file));  
	                String line = bfreader.readLine();  
	                bfreader.close();
	  
	                if (line != null) { 
	                	return line;
 	                	
	                } 
	            } catch (Exception e) {  
	                e.printStackTrace();  
	            }  
	        }  
		 
			return "";
		 
	}
	
	/**
	 * Takes the first busybox ifconfig line that contains HWaddr, drops everything up to the end
	 * of that word and the line's last char, then removes spaces, so "... HWaddr X " becomes "X".
	 */
	public  static String getMacOther(){
		String str = "busybox ifconfig";
		String regex = "HWaddr";
		String result  = callCmd(str,regex);
		if(result==null){
			return "";
		}
		if (result.length() > 0 && result.contains("HWaddr")) {
			String Mac = result.substring(result.indexOf("HWaddr") + 6, result.length() - 1);

			result = Mac.replaceAll(" ", "");
			Log.i("test", "Mac:" + result + " Mac.length: " + result.length());
			Log.i("test", result + " result.length: " + result.length());
			
		} 
		return result;
	}

	private static final String INSTALLATION = "INSTALLATION"; 
	private static String installId = null;
    /**
     * Lazily caches a UUID kept in the app files directory; the first call on a fresh install
     * writes it. synchronized so concurrent first calls create one file, and I/O failures come
     * back as RuntimeException.
     */
    public synchronized static String getInstallId(Context context) {
        if (installId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                installId = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installId;
    }

    /**
     * Reads the whole file, sized by its length, and decodes it with the platform charset.
     */
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Writes a random UUID string that getInstallId then reads back.
     */
    private static  void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString(); 
        out.write(id.getBytes());
        out.close();
    }
    
	
	/**
	 * Returns the first output line containing filter, or "" if the command throws; reading stops
	 * at the match, and the process is then destroyed.
	 */
	public static String callCmd(String cmd, String filter) { 
		String result = "";
		String line = "";
		try {
			Process proc = Runtime.getRuntime().exec(cmd);
			InputStreamReader is = new InputStreamReader(proc.getInputStream());
			BufferedReader br = new BufferedReader(is);

			while ((line = br.readLine()) != null) {

				if (line.contains(filter)) {
					break;
				}
				Log.i("test", "line: " + line);
			}
			br.close();
			proc.destroy();
			// null when no line matched the filter
			result = line;

			Log.i("test", "result: " + result);
			 

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Background loop that ticks every 100 ms and sends a heartbeat only while the app is in the
	 * foreground. It stops when activity is null or finishing, or netHander is null.
	 */
	public static void startHeartBeat(){
		  
		new Thread(){
			int frm=0;
			@Override
			public void run() {
				while(activity!=null){
					if(activity.isFinishing()){
						Log.d("sys", "activity.isFinishing()");
						return;
					}
					if(netHander==null){
						Log.d("sys", "netHander isnull");
						return;
					}
					if(isBackground(activity)){
 
					}else{
						frm++;
 						// 3000 ticks at 100 ms each is about five minutes of foreground time, plus
 						// the time the requests themselves take.
 						if(frm==3000){
							frm=0;
							netHander.heartBeat();
						}
						
					}
					// In the background too, or the loop spins a core.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.d("sys", "activity:isnull");
			}
		}.start();
		
	}
	
	
	/**
	 * The ad and event requests run synchronously before the intent starts; the image downloads
	 * then run on their own threads. When there are no logos, no ad and no event images, isExit is
	 * set so that sleep returns.
	 */
	public static void showLogo(){
		getLogoImages();
 		guanggaoDDR=netHander.getGuanggao();
 		netHander.getHuodong();
		activity.startActivity(intent);
		
		getGuanggaoImage();
		getHuodongImages(); 
		
		if(pngs.length<=0&&!hasGuanggao&&!hasHuodong){
			TVSDKView.isExit=true;
		}
		
		
	}

	/**
	 * Resets the logo index, lists the logo assets, and gives each logo a default of 2 seconds,
	 * which the comma-separated logoTime property then overrides.
	 */
	private static void getLogoImages() {
		LogoScreen.showIndex = 0;
		try {
			pngs = activity.getAssets().list("tordedexTvsdk/logo");
			
			if (pngs != null) { 
				logoTime=new float[pngs.length];
				for(int i=0;i<logoTime.length;i++){
					logoTime[i]=2;
				}
			
				String tempTimes=Utils.getNetConfigProperties(activity).getProperty("logoTime");
				
				for(int i=0;i<logoTime.length;i++){
					// With "3,1.5" and three logos: i=0 takes 3, i=1 finds no comma, takes 1.5 and
					// stops, and the third logo keeps 2. Extra values beyond the logo count are
					// ignored.
					int idx=tempTimes.indexOf(",");
					if(idx==-1){
						logoTime[i]=Float.parseFloat(tempTimes.substring(0,tempTimes.length()));
						break;
					}else{
						logoTime[i]=Float.parseFloat(tempTimes.substring(0,idx));
						tempTimes=tempTimes.substring(idx+1);
					}
				}
				for(int i=0;i<logoTime.length;i++){
				Log.d("sys", "time:"+logoTime[i]);
				}
			
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads each non-empty event image URL in order on a new thread; getHuodongImageEnd tells
	 * waiting code when the downloads are done.
	 */
	private static void getHuodongImages() {
		new Thread() {
			public void run() {
				getHuodongImageEnd = false;
				if (huodongImages != null) {
					imgHuodong = new Bitmap[huodongImages.length];
					for (int i = 0; i < huodongImages.length; i++) {
						if (huodongImages[i] != null && !huodongImages[i].equals("")) {
							hasHuodong = true;
							getHuodongImgLose = false;
							// Reset per image so each download gets its own budget of five
							// attempts.
							getImageNum = 0;
							byte[] buffer = null;
							Bitmap bitmap = null;

							try {
								Log.d("sys", "huodongImages[i]:"+huodongImages[i]);
								buffer = getImage(huodongImages[i]);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (buffer != null) {
								bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							}
							if (bitmap != null) {
								imgHuodong[i] = bitmap;
							}
							
							Log.d("sys", "imgHuodong[i]:"+imgHuodong[i]);

							// The first image that cannot be fetched or decoded marks the load as
							// lost and ends it; later images are not tried.
							if (imgHuodong[i] == null) {
								getHuodongImgLose = true;
								getHuodongImageEnd = true;
								return;
							}
						}
					}
				}
				getHuodongImageEnd = true;
			}
		}.start();

	}
	
	/**
	 * hasGuanggao is cleared synchronously and set true by the thread only when guanggaoDDR is
	 * non-empty; getGuanggaoImageEnd turns true when the thread finishes, whether or not the image
	 * loaded.
	 */
	private static void getGuanggaoImage() {
		hasGuanggao = false;
		new Thread() {
			public void run() {
				getGuanggaoImageEnd = false;
				if (guanggaoDDR != null && !guanggaoDDR.equals("")) {
					hasGuanggao = true;
					getGuanggaoImgLose = false;
					getImageNum = 0;
					byte[] buffer = null;
					Bitmap bitmap = null;

					try {
						buffer = getImage(guanggaoDDR);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (buffer != null) {
						bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					}
					if (bitmap != null) {
						imgGuanggao = bitmap;	 
					}

					if (imgGuanggao == null) {
						getGuanggaoImgLose = true;
					}
				}
				getGuanggaoImageEnd = true;
			}
		}.start();
	}

	/**
	 * Makes a GET request with a 5 second connect timeout. While the body is null, it retries
	 * recursively until the shared getImageNum counter reaches 5.
	 */
	public static  byte[] getImage(String path) throws Exception {
		getImageNum++;
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		byte[] data = null;
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
 			data = readStream(inStream);
		}

		// retry while fewer than 5 attempts have been made
		if (data == null && getImageNum < 5) {
			return getImage(path);
		}
		return data;
	}
	/**
	 * Copies the stream to EOF in 1 KB chunks, closes the stream, and returns the bytes.
	 */
	public static  byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
	
	/**
	 * Returns true only when this app's own process entry reports IMPORTANCE_BACKGROUND; if no
	 * entry matches the package name, it returns false.
	 */
	public static  boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if(context==null){
				return true;
			}
			
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
 					return true;
				} else {
 					return false;
				}
			}
		}
		return false;
	}
	/**
	 * Returns the installed versionName, or "" if the package lookup fails.
	 */
	public static String getVersionName() {
        PackageManager pm = activity.getPackageManager();

        PackageInfo pi;
        String version="";
 		try {
			pi = pm.getPackageInfo(activity.getPackageName(), 0);
			version = pi.versionName;
 			return version;
		} catch (PackageManager.NameNotFoundException e) {
 			e.printStackTrace();
			return "";
		}
        
	}
}
