/*
 * Game launch activity: it registers two WeChat API objects and starts TV SDK init and login on a
 * background thread. It also offers static bridges that hand strings to JavaScript on the GL
 * thread. The bridges use the instance stored in onCreate, so they work only after onCreate has
 * run.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.utils.NetHander;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

import java.util.HashMap;

// 游戏启动页：注册微信，初始化并登录 TV SDK
public class AppActivity extends Cocos2dxActivity {

    // 占位值，发布时换成游戏申请到的参数
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String TVSDK_KEY = "YOUR_TVSDK_KEY";
    public static final String TVSDK_CP_ID = "YOUR_CP_ID";
    public static final String TVSDK_GAME_ID = "YOUR_GAME_ID";

    /**
     * Two separate API objects, both created and registered with the same app id.
     */
    public static IWXAPI wx_api;
    public static IWXAPI wx_apiPay;
    /**
     * Kept for the game's later calls: pay, getUnfinshOrders, close.
     */
    public static TVSDKClient tvsdkClient;

    /**
     * Set in onCreate and read by evalOnGLThread.
     */
    private static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        wx_api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        wx_api.registerApp(WX_APP_ID);
        wx_apiPay = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        wx_apiPay.registerApp(WX_APP_ID);

        tvsdkClient = new TVSDKClient();
        // Final so the background thread can read it.
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", TVSDK_KEY);
        map.put("cpId", TVSDK_CP_ID);
        map.put("gameId", TVSDK_GAME_ID);
        map.put("deviceId", NetHander.getInstallId(this));
        map.put("userId", "");
        // init and login wait on the servers and the logo screens, so they run off the UI thread.
        new Thread("TVSDK init") {
            public void run() {
                tvsdkClient.init(map, AppActivity.this);
                tvsdkClient.login();
            }
        }.start();
    }

    public static void callJsFunction(String code) {
        // JSONObject.quote escapes and double-quotes the value, so code AUTH-CODE-1 runs as
        // callJsFunction("AUTH-CODE-1").
        evalOnGLThread("callJsFunction(" + JSONObject.quote(code) + ")");
    }

    public static void CbShareTxt(String transaction) {
        evalOnGLThread("CbShareTxt(" + JSONObject.quote(transaction) + ")");
    }

    private static void evalOnGLThread(final String script) {
        // Queued to the GL thread, which is where the script bridge is called from.
        app.runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
