/*
 * Starts AppActivity under Robolectric, with the servers running and a WeChat package installed,
 * and checks that it makes two separate WeChat API objects and sends two registration broadcasts.
 * It then takes the "TVSDK init" thread and the TVSDKShowActivity that the app starts. Every 20 ms
 * it samples the frame centre and presses Enter while the advert shows, until login returns or 20
 * s pass. Last, it expects the five screens in order, the show activity finishing, a session id,
 * and the user id stored in rms.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.tordedex.tv.sdk.utils.NetHander;
import com.tordedex.tv.sdk.utils.TVSDKShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServers;

/** The app's start: `mvn -B test -Dtest=AppStartTest` runs it, with the test as the host. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    StandInServers servers;
    AppActivity app;

    @Before
    public void setUp() throws Exception {
        servers = Host.startServers();
        // WeChat must be installed before the activity is built, because registration happens
        // during setup.
        Host.installWeChat();
    }

    @After
    public void tearDown() throws Exception {
        app.finish();
        servers.stop();
    }

    @Test
    public void startRegistersWeChatThenRunsInitAndLoginThroughTheirScreens() throws Exception {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertNotNull(AppActivity.wx_api);
        assertNotNull(AppActivity.wx_apiPay);
        assertNotSame(AppActivity.wx_api, AppActivity.wx_apiPay);
        int registered = 0;
        // Counts the broadcasts carrying the registration message; one is expected for each of the
        // two API objects.
        for (Intent i : shadowOf(app.getApplication()).getBroadcastIntents()) {
            if ("weixin://registerapp?appid=YOUR_WECHAT_APP_ID".equals(i.getStringExtra("_mmessage_content"))) {
                registered++;
            }
        }
        assertEquals(2, registered);

        Thread login = Host.thread("TVSDK init");
        TVSDKShowActivity show = Host.launch(TVSDKShowActivity.class);
        // logo1 blue, logo2 green, ad orange (until OK), event1 purple, event2 teal
        int[] screens = { 0x145AC8, 0x1EA03C, 0xF08020, 0x8030C0, 0x20A0A0 };
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        while (login.isAlive() && System.currentTimeMillis() < end) {
            int centre = Host.tvCentre();
            for (int s : screens) {
                // A colour is recorded only when it differs from the last one recorded, so blue,
                // blue, green gives [blue, green], and each screen counts once however long it
                // shows.
                if (s == centre && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) {
                    seen.add(s);
                }
            }
            // The advert waits for OK, so Enter is pressed every time its colour is seen. Each
            // press takes 200 ms.
            if (centre == 0xF08020) {
                Host.press(show, KeyEvent.KEYCODE_ENTER);
            }
            Thread.sleep(20);
        }
        assertFalse("login returned", login.isAlive());
        assertEquals(List.of(0x145AC8, 0x1EA03C, 0xF08020, 0x8030C0, 0x20A0A0), seen);
        Host.await("the logo screens to close", 5000, show::isFinishing);
        assertFalse(NetHander.sdkSessionId.isEmpty());
        // The user id is kept under "tvsdk" followed by the cp id and game id, as record 0.
        assertEquals(NetHander.sdkUserId, NetHander.rms.getString("tvsdk" + AppActivity.TVSDK_CP_ID + AppActivity.TVSDK_GAME_ID, 0));
    }
}
