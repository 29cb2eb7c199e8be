/*
 * Receives WeChat login and share results: onCreate hands the launching intent to the shared
 * AppActivity.wx_api, which calls back onReq or onResp on this activity. Successful shares are
 * routed by their transaction string, successful logins send the auth code to the JavaScript side,
 * and the activity closes after every response.
 */
package cn.telrorix.guandan.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.cocos2dx.javascript.AppActivity;

// 她和WXPayEntryActivity的区别是
// WXEntryActivity 只用于登陆和分享的回调.
// WXPayEntryActivity 只用于支付的回调.
public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{

    public static int ReqState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("tt", "wxEntryActivity onCreate");
        try
        {
            // AppActivity.wx_api must already exist before WeChat opens this activity; an
            // exception here is only printed, and onCreate returns normally.
            AppActivity.wx_api.handleIntent(getIntent(), this);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
        System.out.println("mylog Enter the onResp");
    }

    // 只处理成功的回调, 每个回调之后都销毁当前activity
    // transaction 不为空时是分享回调, 交给 AppActivity.CbShareTxt
    // transaction 为空时是登入回调, 把 SendAuth.Resp 里的授权 code 交给 callJsFunction
    @Override
    public void onResp(BaseResp baseResp)
    {
        // With transaction and auth code both unset, an empty result would give the script nothing
        // usable, so only ERR_OK is passed on.
        if(baseResp.errCode == BaseResp.ErrCode.ERR_OK)
        {
            System.out.println("mylog transaction = " + baseResp.transaction);
            if (baseResp.transaction != null)
            {
                AppActivity.CbShareTxt(baseResp.transaction);
            }
            else
            {
                String code = ((SendAuth.Resp) baseResp).code;
                AppActivity.callJsFunction(code);
            }
        }
        // This also runs for failed or cancelled results, which are dropped without any callback.
        finish();
    }
}
