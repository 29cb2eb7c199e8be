/*
 * Wraps a TV payment SDK around state held in static NetHander fields. init must run first: it
 * stores the caller's config, builds NetHander.netHander and resolves a cached or derived user id.
 * login and close then delegate to that instance. pay maps a game product id to third-party
 * product data through parallel lists, places a top-up order, starts payment through IxteVikClient
 * and confirms it, returning a JSON string.
 */
package com.tordedex.tv.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;
import com.tordedex.tv.sdk.utils.Utils;
import com.ixtevik.sdk.IxteVikClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSDKClient{
		/**
		 * Dereferences NetHander.netHander, so it needs init first; the TVSDKShowActivity intent
		 * is stored before showLogo and the heartbeat start.
		 */
		public void login(){	
			NetHander.netHander.login();
			NetHander.netHander.get3rdConfig();
			NetHander.intent = new Intent(NetHander.activity, TVSDKShowActivity.class);
			NetHander.showLogo();
			NetHander.startHeartBeat();
			NetHander.sleep(100);
		}


		public void close(){
			NetHander.netHander.logOut();
		}

		//启动前初始化配置信息
		public String init(HashMap<String, String> data,Activity activity) {
			// Every value goes into static NetHander fields, so a second init overwrites the first
			// and replaces netHander. platformId and paywayId come from
			// Utils.getNetConfigProperties.
			NetHander.activity = activity;
			NetHander.key = data.get("key");
			NetHander.cpId = data.get("cpId");
			NetHander.gameId = data.get("gameId");
			NetHander.gameVersion = NetHander.getVersionName();
			NetHander.deviceId = data.get("deviceId");
			NetHander.userId = data.get("userId");
			NetHander.bossId=Utils.getNetConfigProperties(NetHander.activity).getProperty("platformId");
			NetHander.payWay=Utils.getNetConfigProperties(NetHander.activity).getProperty("paywayId");
			NetHander.threeRdUserId = "";
			
			NetHander.netHander = new NetHander(NetHander.key);
			
			// The id is cached under "tvsdk" + cpId + gameId, so cpId "12" and gameId "34" give
			// the key "tvsdk1234". A missing or empty entry makes the code derive the id from the
			// MD5 of the local MAC address, and it is cached only if non-empty.
			NetHander.sdkUserId = NetHander.rms.getString("tvsdk" + NetHander.cpId + NetHander.gameId, 0);
			Log.d("sys","sdkUserId:"+NetHander.sdkUserId);
			if (NetHander.sdkUserId == null || NetHander.sdkUserId.equals("")) {
				NetHander.sdkUserId = "";
				NetHander.sdkUserId = NetHander.md5s(NetHander.getLocalMacAddressFromBusybox());
				// This call is passed NetHander.mac, not the hash, and its return value is
				// ignored; sdkUserId is cached as it stands.
				NetHander.netHander.getUserIdFromServer(NetHander.mac);
				if (NetHander.sdkUserId != null && !NetHander.sdkUserId.equals("")) {
					NetHander.rms.put("tvsdk" + NetHander.cpId + NetHander.gameId, NetHander.sdkUserId, 0);	
				} 
			}
			
			// A userId from the caller takes precedence; otherwise the SDK id is used.
			if (NetHander.userId == null || NetHander.userId.equals("")) {
				NetHander.userId = NetHander.sdkUserId;
			}
			
			// The reply carries the SDK user id, the platform id and a fixed maxPrice of "10000";
			// a JSONException only leaves later fields out.
			JSONObject json = new JSONObject();
			try {
				json.put("userId", NetHander.sdkUserId);
				json.put("bossId", NetHander.bossId);
				json.put("maxPrice", "10000");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return json.toString();
		}
		
		public String getUnfinshOrders(){
			String result = "";
			// Uses the first entries of NetHander.threeRdCpId and threeRdGameId, which this class
			// never assigns. A null, empty, non-array or zero-length reply yields ""; otherwise
			// the whole raw array string goes to getOrderStatus.
			String str = IxteVikClient.getUnfinshOrders(NetHander.activity, NetHander.threeRdCpId[0], NetHander.threeRdGameId[0]);
			Log.d("sys","getUnfinshOrders:"+str);
			// 响应数据解析
			if (str != null && !str.equals("")) {
				try {
					JSONArray jsonArray = new JSONArray(str);
					int orderCnt = jsonArray.length();
					if (orderCnt > 0) {
						result = NetHander.netHander.getOrderStatus(str);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
			return result;
		}
		
		public String getMonthInfo(String string){
			// Returns the same fixed JSON whatever the argument.
			return "{\"Description\":\"1\",\"Result\":0}";
		}
		
		public String pay(HashMap<String, String> data){
			
			// These order fields overwrite NetHander state, including the userId chosen by init.
			NetHander.productId = data.get("productId");
			NetHander.notifyUrl = data.get("notifyUrl");
			NetHander.gameExtend = data.get("gameExtend");
			NetHander.orderCode = data.get("orderCode");
			NetHander.userId = data.get("userId");
			Log.d("sys","productId:"+NetHander.productId);
			int prdIndex = -1;
			// Linear search over parallel lists: with productIdList {"a","b"} and productId "b",
			// prdIndex is 1 and the four product fields come from index 1 of their lists. With no
			// match, prdIndex stays -1 and those fields keep the values left by an earlier call.
			for (int i = 0; i < NetHander.productIdList.length; i++) {
				if (NetHander.productId.equals(NetHander.productIdList[i])) {
					prdIndex = i;
					break;
				}
			}

			if (prdIndex >= 0) {
				NetHander.threeRdProductId = NetHander.threeRdProductIdList[prdIndex];
				NetHander.threeRdprice = NetHander.threeRdpriceList[prdIndex];
				NetHander.productName = NetHander.productNameList[prdIndex];
				NetHander.productInfo = NetHander.productInfoList[prdIndex];
			} else {
				Log.d("sys","get product index is null");
			}
			
			HashMap map = new HashMap();
			map.put("gameName", NetHander.gameName);
			map.put("productName", NetHander.productName);
			map.put("threeRdProductId", NetHander.threeRdProductId);
			map.put("threeRdOrderCode", NetHander.threeRdOrderCode);
			// The index is sent as a string, so an unmatched product is sent as "-1".
			map.put("productIndex", "" + prdIndex);
			
			// Payment starts only after toupOrder succeeds; otherwise the failure JSON says
			// "toupOrder false".
			if(NetHander.netHander.toupOrder()){
				String payStr = IxteVikClient.startPay(NetHander.activity, NetHander.threeRdOrderCode, NetHander.threeRdprice,
						NetHander.bossId, NetHander.sdkNotifyUrl, NetHander.productInfo, NetHander.threeRdCpId[0], NetHander.threeRdGameId[0], NetHander.userId, map, NetHander.gameExtend);
						
				String str = "";
				NetHander.threeRdReturnOrderCode = "";
				
				try {
					JSONObject jsonObject = new JSONObject(payStr);
					// getString throws JSONException when the key is absent, so a reply without
					// payResult ends in the catch branch.
					NetHander.threeRdReturnPayResult = jsonObject.getString("payResult");//支付结果
					// Any payResult other than exactly "true" returns
					// {"payResult":"false","payResultInfo":"startPay:<value>"}.
					if(!NetHander.threeRdReturnPayResult.equals("true")){
						str = "startPay:" + NetHander.threeRdReturnPayResult;
						
						JSONObject json = new JSONObject();
						json.put("payResult", "false");
						json.put("payResultInfo", str);
						payStr = json.toString();
						return payStr;
					}
					str = jsonObject.getString("payResultInfo");//返回信息正确或错误支付信息
										
					if (str == null || str.equals("")) {
						NetHander.threeRdReturnPayInfo = "return null";
					} else {
						NetHander.threeRdReturnPayInfo = str;
					}

					// topupResult runs only after startPay reports "true"; on success the method
					// returns startPay's own string unchanged.
					if(!NetHander.netHander.topupResult()){
						str = "topupResult false";
						
						JSONObject json = new JSONObject();
						json.put("payResult", "false");
						json.put("payResultInfo", str);
						payStr = json.toString();
						return payStr;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// This branch returns plain text, not JSON, unlike the other failure paths.
					payStr = "pay Exception" + e.toString();
					return payStr;
				}

				return payStr;
			}else{
				
				JSONObject json = new JSONObject();
				try {
					json.put("payResult", "false");
					json.put("payResultInfo", "toupOrder false");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return json.toString();
			}
		}

	/**
	 * These three static hooks have empty bodies.
	 */
	public static void doLottery(String string) {}

	public static void onPause(Activity a) {}

	public static void onResume(Activity a) {}

	// 返回长度为7、全为0的按键码数组
	public static int[] getKeyCodes(){
		return new int[7];
	}	
		
}
