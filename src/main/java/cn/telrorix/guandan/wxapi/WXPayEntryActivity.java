/*
 * Receives WeChat pay results. The launching intent goes through AppActivity.wx_api, and intents
 * redelivered to a running instance go through AppActivity.wx_apiPay. Either way, onResp closes
 * the activity without passing the outcome on.
 */
package cn.telrorix.guandan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.AppActivity;

// 微信支付结果的回调页面
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       try
        {
            AppActivity.wx_api.handleIntent(getIntent(), this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the redelivered intent, not the
		// first one.
		setIntent(intent);
		AppActivity.wx_apiPay.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	    if (resp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX) // 支付结果回调
        {
            finish();
        }
        finish();
	}
}
