/*
 * Robolectric tests that WeChat replies reach the game script through the entry activities, and
 * that those activities finish. Each test builds an entry activity from a reply intent and idles
 * the main looper so posted work runs. It then compares the scripts recorded by
 * Cocos2dxJavascriptJavaBridge. setUp clears that record after AppActivity starts. tearDown ends
 * the TV SDK login thread that AppActivity.onCreate starts, then stops the servers.
 */
package cn.telrorix.guandan.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tordedex.tv.sdk.utils.TVSDKView;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Host;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {

    StandInServers servers;
    AppActivity app;

    @Before
    public void setUp() throws Exception {
        // Started before the activity, whose onCreate begins TV SDK init and login against them.
        servers = Host.startServers();
        Host.installWeChat();
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Cleared so each test sees only the scripts its own reply produced.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
    }

    @After
    public void tearDown() throws Exception {
        // No host shows the login's screens here: end the login as the screens would.
        Thread login = Host.thread("TVSDK init");
        // Sets isExit on every pass and waits up to 50 ms each time, until the thread named in
        // AppActivity has ended.
        while (login != null && login.isAlive()) {
            TVSDKView.isExit = true;
            login.join(50);
        }
        app.finish();
        // Stopped last, once the login thread can no longer call them.
        servers.stop();
    }

    /** A reply as WeChat sends it to the app, with the checksum the SDK verifies. */
    static Intent reply(Class<?> target, BaseResp resp) {
        // toBundle writes the response fields the entry activity reads back from the extras.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The same content string goes into the extras and into the checksum, so the two must
        // match.
        String content = "weixin://sendresp?appid=" + AppActivity.WX_APP_ID;
        return new Intent(RuntimeEnvironment.getApplication(), target).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, 0x28000000, "com.tencent.mm"));
    }

    @Test
    public void loginReplyBringsTheAuthCodeToTheScriptAndFinishes() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "AUTH-CODE-1";
        // The reply is the launching intent, so setup's onCreate is what handles it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply(WXEntryActivity.class, resp)).setup().get();
        // Runs work posted to the main looper before the recorded scripts are checked.
        ShadowLooper.idleMainLooper();

        // Exactly one script, with the code quoted by JSONObject.quote.
        assertEquals("[callJsFunction(\"AUTH-CODE-1\")]", Cocos2dxJavascriptJavaBridge.scripts.toString());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void shareReplyBringsItsTransactionAndFinishes() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = "share-42";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply(WXEntryActivity.class, resp)).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("[CbShareTxt(\"share-42\")]", Cocos2dxJavascriptJavaBridge.scripts.toString());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledReplyTellsTheScriptNothingAndFinishes() {
        SendAuth.Resp resp = new SendAuth.Resp();
        // A cancelled login must forward nothing to the script, yet the activity still finishes.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply(WXEntryActivity.class, resp)).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void payReplyFinishesFromCreateAndFromNewIntent() {
        // First the reply arrives at creation; then an activity opened without a reply stays open
        // until newIntent delivers one.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, reply(WXPayEntryActivity.class, new PayResp()))
                .setup().get().isFinishing());

        ActivityController<WXPayEntryActivity> open = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)).setup();
        assertFalse(open.get().isFinishing());
        open.newIntent(reply(WXPayEntryActivity.class, new PayResp()));
        assertTrue(open.get().isFinishing());
    }

    @Test
    public void broadcastToAppRegisterRegistersTheAppId() {
        // Cleared so that index 0 is the refresh broadcast sent below and index 1 the register
        // broadcast sent in answer.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        ShadowLooper.idleMainLooper();

        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
        // The register broadcast carries this app's id in its content.
        assertEquals("weixin://registerapp?appid=" + AppActivity.WX_APP_ID, register.getStringExtra("_mmessage_content"));
    }
}
