/*
 * Runs a blocking payment flow and keeps a per-game list of order strings. startPay copies its
 * arguments into static fields that the screens read. It then launches TordedexActivity at a stage
 * that tells the view which screen to show, and holds the calling thread in sleep until close()
 * marks the flow ended. It returns a JSON string built from isPayOk and resultInfo. Orders are
 * stored through RmsAdapter as a JSON array under the key "sdk" + cpId + gameId, keeping at most
 * 20 with the oldest dropped first; getUnfinshOrders checks each one through NetHander and then
 * empties the store.
 */
package com.ixtevik.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxteVikClient {
	
	/**
	 * Set by startPay only while still null, so the first caller's activity is kept;
	 * getUnfinshOrders overwrites it on every call.
	 */
	protected static Activity rmsActivity;
	
	private static RmsAdapter sdkRms = RmsAdapter.getInstance();
		
	protected static String bossId_ ="";
	protected static String orderCode_ = "";
	protected static int price_ = 0;
	protected static String notifyUrl_ = "";
	protected static String cpId_ = "";
	protected static String gameId_ = "";
	protected static String userId_ = "";
	protected static String productInfo_ = "";
	
	protected static boolean isPayOk = false;
	/**
	 * Volatile so the polling loop in sleep sees the write made by close() on another thread.
	 */
	protected static volatile boolean isPayEnd = false;
	protected static String resultInfo = "";
	
	protected static String gameExtend;

	/**
	 * With 20 or more orders already stored for this cpId and gameId, the next screen is shown
	 * instead of the pay screen, and the result JSON is built from the flags as that screen left
	 * them.
	 */
	public static String startPay(Activity activity, String orderCode, int price, String bossId, String notifyUrl, String productName, String cpId, String gameId, String userId,HashMap<String, String> genesInfo,String gameExtend){
		System.out.println("enter start pay!!!");
		if(rmsActivity == null){
			rmsActivity = activity;
		}
		if(activity == null){
			System.out.println("activity= null!!");
		}
		// A previous flow's close() left isExit true, which would make the new view's render loop
		// end at once, so both flags are cleared before anything is launched.
		TordedexView.isExit = false;
		isPayEnd = false;
		orderCode_ = orderCode;
		price_ = price;
		bossId_ = bossId;
		notifyUrl_ = notifyUrl;
		IxteVikClient.gameExtend  = gameExtend;
		productInfo_ = productName;
		cpId_ = cpId;
		gameId_ = gameId;
		userId_ = userId;
		// isOrderListFull reads cpId_ and gameId_, so it must run after they are assigned above.
		if(isOrderListFull()){
			showNext(activity);
			return payResult();
		}
		return startToPay(activity);
	}
	
	/**
	 * Setting isExit stops TordedexView's render loop, which then clears its screens and closes
	 * the activity; setting isPayEnd releases the thread waiting in sleep.
	 */
	protected static void close(){
		TordedexView.isExit = true;
		isPayEnd = true;
	}
	
	/**
	 * 启动引导SDK界面进行支付
	 * @param activity
	 * @return
	 */
	protected static String startToPay(Activity activity){
		// The result fields are reset first so a flow that ends without setting them reports false
		// and an empty message, not the previous payment's outcome.
		isPayOk = false;
		resultInfo = "";
		System.out.println("begin start TordedexActivity");
		TordedexActivity.stage = TordedexActivity.STAGE_PAY;
		activity.startActivity(new Intent(activity,TordedexActivity.class));
		System.out.println("has started TordedexActivity");
		sleep(100);
		return payResult();
	}
	
	/**
	 * Produces for example {"payResult":"false","payResultInfo":""}; if put throws, the error is
	 * only logged and whatever was already added is returned.
	 */
	private static String payResult(){
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("payResult", isPayOk ? "true" : "false");
			jsobj.put("payResultInfo", resultInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		} 			
		return jsobj.toString();
	}
	
	/**
	 * Each stored order for which NetHander reports true goes into the returned array; a missing
	 * or empty store gives "[]".
	 */
	public static String getUnfinshOrders(Activity activity,String cpId,String gameId ){
		rmsActivity = activity;
		JSONArray finishedOrder = new JSONArray();
		String orderStr = getCurrentOrders(cpId,gameId);
		if(orderStr != null && !orderStr.equals("")){
			try {
				JSONArray orders = new JSONArray(orderStr);
				for(int i=0;i<orders.length();++i){
					if(getOrderResult(orders.getString(i))){
						finishedOrder.put(orders.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// removeAll runs for any non-empty store, even after a parse error, so orders reported
			// false are dropped as well.
			sdkRms.removeAll();
		}
		return finishedOrder.toString();
	}
	
	public static boolean getOrderResult(String order){
		NetHander net = new NetHander();
		return net.getOrderResult(order);
	}
	
	protected static void showNext(Activity activity){
		TordedexActivity.stage = TordedexActivity.STAGE_NEXT;
		activity.startActivity(new Intent(activity,TordedexActivity.class));
		sleep(100);
	}
	
	/**
	 * True when the stored list already holds the 20 orders addOrder keeps at most.
	 */
	protected static boolean isOrderListFull(){
		String orders = getCurrentOrders(cpId_,gameId_);
		try {
			return orders != null && !orders.equals("") && new JSONArray(orders).length() >= 20;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	protected static String getCurrentOrders(String cpId,String gameId){
		return sdkRms.getString("sdk" + cpId + gameId,0);
	}
	
	/**
	 * Rewrites the list without every entry equal to order, duplicates included; an empty store or
	 * a parse error leaves the stored value unchanged.
	 */
	protected static void delectedOrder(String order){
		String orders = sdkRms.getString("sdk" + cpId_ + gameId_,0);
		if(orders != null && !orders.equals("")){
			try {
				JSONArray array = new JSONArray(orders);
				Vector<String> infos = new Vector<String>();
				for(int i=0; i<array.length();++i){
					if(!array.getString(i).equals(order)){
						infos.addElement(array.getString(i));
					}
				}
				JSONArray res = new JSONArray();
				for(int i=0;i<infos.size();++i){
					res.put(infos.elementAt(i));
				}
				sdkRms.put("sdk" + cpId_ + gameId_, res.toString(),0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An order already in the list is ignored. Below 20 entries it is appended; at 20 or more the
	 * first entry is removed and the new one appended, so 20 stored orders stay 20 with the newest
	 * last.
	 */
	protected static void addOrder(String order){
		JSONArray array = null;
		String orders = sdkRms.getString("sdk" + cpId_ + gameId_,0);
		if(orders != null && !orders.equals("")){
			try {
				array = new JSONArray(orders);
				for(int i=0;i<array.length();++i){
					if(array.getString(i).equals(order)){
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			array = new JSONArray();
		}
		if(array.length() >= 20){
			Vector<String> vec = new Vector<String>();
			for(int i=0;i<array.length();++i){
				try {
					vec.addElement(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			vec.removeElementAt(0);
			vec.addElement(order);
			JSONArray res = new JSONArray();
			for(int i=0;i < vec.size();++i){
				res.put(vec.elementAt(i));
			}
			sdkRms.put("sdk" + cpId_ + gameId_, res.toString(),0);
		}else{
			array.put(order);
			sdkRms.put("sdk" + cpId_ + gameId_, array.toString(),0);
		}
	}

	//控制引导界面显示多久
	protected static void sleep(long time) {
		// Polls every 100 ms until close() sets isPayEnd, which the caller cleared before starting
		// the screens; the time argument is never used. Calling this on the UI thread would stall it.
		while (!isPayEnd) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
