/*
 * Registers the app's WeChat AppID each time this receiver gets a broadcast, creating a new API
 * object from the receiving context on every call.
 */
package cn.telrorix.guandan.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;

// 广播接收器, 收到广播后向微信注册本应用
public class AppRegister extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // 向微信注册本应用的 AppID
        final IWXAPI wx_api = WXAPIFactory.createWXAPI(context, null);
        wx_api.registerApp(AppActivity.WX_APP_ID);
    }
}
