/*
 * Runs whole pays through TVSDKClient.pay against the servers from Host.startServers. The test
 * acts as the host that launches the pay screens and as the player who presses keys. pay() runs
 * client.pay on its own thread because it blocks until the pay ends. Tests wait on static flags
 * such as SelectPayScreen.hasTopupOrder and PayScreen.stage, then have the servers mark orders
 * paid. result() waits for the pay's answer and then for the screens to finish, so no screen
 * outlives its test. setUp logs in and fetches the third-party config first, as the client's login
 * would.
 */
package com.ixtevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.utils.NetHander;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Host;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.StandInServers;

/** Pays through TVSDKClient.pay, with the test as the host that shows the pay screens and as the player. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    StandInServers servers;
    TVSDKClient client = new TVSDKClient();
    Activity game;

    @Before
    public void setUp() throws Exception {
        servers = Host.startServers();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Host.init(client, game, "device-1");
        // what TVSDKClient.login does before it shows its screens
        NetHander.netHander.login();
        NetHander.netHander.get3rdConfig();
        // Static, so it is reset: ENTER alone then picks method 0, alipay.
        PayScreen.selectPayIndex = 0;
        IxteVikClient.rmsActivity = game;
    }

    @After
    public void tearDown() throws Exception {
        game.finish();
        servers.stop();
    }

    FutureTask<String> pay(String productId) {
        final HashMap<String, String> data = new HashMap<String, String>();
        data.put("productId", productId);
        data.put("notifyUrl", "http://game.example/notify");
        data.put("gameExtend", "extend-1");
        // nanoTime makes each pay's game order code distinct.
        data.put("orderCode", "G-" + System.nanoTime());
        data.put("userId", "player-1");
        // client.pay blocks until the screens close, so it runs off the test thread.
        FutureTask<String> task = new FutureTask<String>(() -> client.pay(data));
        new Thread(task).start();
        return task;
    }

    static String result(FutureTask<String> pay, TordedexActivity screens) throws Exception {
        // Up to 20 s for the answer, then up to 5 s for the activity to finish.
        String result = pay.get(20, TimeUnit.SECONDS);
        Host.await("the pay screens to close", 5000, screens::isFinishing);
        return result;
    }

    /** Waits for the QR code of the method chosen on the pay-method screen. */
    TordedexActivity toQrCode(int... keys) throws Exception {
        TordedexActivity screens = Host.launch(TordedexActivity.class);
        // Submission happens on the choice screen's second frame; keys are pressed only after it
        // succeeded.
        Host.await("the pay server's order", 5000, () -> SelectPayScreen.hasTopupOrder);
        assertTrue(SelectPayScreen.isTopupSuccess);
        for (int key : keys) {
            Host.press(screens, key);
        }
        // STAGE_GETRSULT is reached once the QR code is shown and the result is awaited.
        Host.await("the QR code", 10000, () -> PayScreen.stage == PayScreen.STAGE_GETRSULT);
        return screens;
    }

    @Test
    public void payShowsTheChoiceThenTheQrCodeAndReturnsTrueOncePaid() throws Exception {
        FutureTask<String> pay = pay("prop600");
        TordedexActivity screens = toQrCode(KeyEvent.KEYCODE_ENTER);
        String order = NetHander.threeRdOrderCode;
        StandInServers.Request qr = servers.last("getqrcode");
        // Pins the exact parameter names and their order, with sign last.
        assertEquals(List.of("BossID", "OrderCode", "PayWay", "sku_name", "sign"), List.copyOf(qr.params.keySet()));
        assertEquals("alipay", qr.params.get("PayWay"));
        assertEquals("|54||48||48||37329||24065|", qr.params.get("sku_name"));
        // a notify URL with its own query reaches the pay server whole
        assertEquals(StandInServers.TV + "notify?game=guandan&from=pay", servers.last("TopupOrder").params.get("game_notify_url"));
        // Once the code is shown the pay-side order is kept as pending.
        assertTrue(IxteVikClient.getCurrentOrders(StandInServers.PAY_CP_ID, StandInServers.PAY_GAME_ID).contains(order));
        // Unpaid, the pay must still be running after 2.5 s.
        Thread.sleep(2500);
        assertFalse(pay.isDone());

        // Marks the order paid on the server; the waiting screen then sees it.
        servers.pay(order);

        assertEquals("true", new JSONObject(result(pay, screens)).getString("payResult"));
        assertEquals("true", servers.last("TopupResult").params.get("result"));
        assertEquals(order, servers.last("TopupResult").params.get("ManySDK_OrderCode"));
        // A finished pay removes its order from the pending list.
        assertFalse(IxteVikClient.getCurrentOrders(StandInServers.PAY_CP_ID, StandInServers.PAY_GAME_ID).contains(order));
    }

    long requests(String path) {
        // Counts the requests the servers received on one path.
        return servers.received.stream().filter(r -> r.path.equals(path)).count();
    }

    @Test
    public void rightThenOkPicksWeChatAndBackReturnsToTheChoiceThenCancels() throws Exception {
        FutureTask<String> pay = pay("prop100");
        // RIGHT moves the selection from 0 to 1, wxpay.
        TordedexActivity screens = toQrCode(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertEquals("wxpay", servers.last("getqrcode").params.get("PayWay"));

        PayScreen qrScreen = (PayScreen) PayRulesTest.current();
        Host.press(screens, KeyEvent.KEYCODE_BACK);
        // Back on the QR screen returns to the choice; hasBack marks it.
        Host.await("the pay-method choice", 2000, () -> qrScreen.hasBack);
        // the poll already asleep may still ask once; none follows it
        Thread.sleep(2500);
        long polls = requests("/paysdk/sdk/GetOrderStatus.ashx");
        Thread.sleep(2500);
        // An unchanged count across 2.5 s shows polling stopped.
        assertEquals(polls, requests("/paysdk/sdk/GetOrderStatus.ashx"));
        assertFalse(screens.isFinishing());

        // Back sets M_KEY_SOFT_R, which the choice screen treats as cancel.
        Host.press(screens, KeyEvent.KEYCODE_BACK);
        JSONObject result = new JSONObject(result(pay, screens));
        assertEquals("false", result.getString("payResult"));
        assertEquals("startPay:false", result.getString("payResultInfo"));
        // A cancelled pay reports no TopupResult.
        assertNull(servers.last("TopupResult"));
    }

    @Test
    public void payServerRefusingTheOrderEndsThePayNotPaid() throws Exception {
        FutureTask<String> pay = new FutureTask<String>(() -> IxteVikClient.startPay(game, "NEVER-ISSUED", 600, "1001",
                "http://game.example/notify", "600金币", StandInServers.PAY_CP_ID, StandInServers.PAY_GAME_ID, "player-1",
                new HashMap<String, String>(), "extend-1"));
        new Thread(pay).start();
        // Launched by the test, as the host would when startPay asks for the screens.
        TordedexActivity screens = Host.launch(TordedexActivity.class);

        assertEquals("false", new JSONObject(result(pay, screens)).getString("payResult"));
        assertFalse(SelectPayScreen.isTopupSuccess);
        // Submission failed, so no QR code was ever requested.
        assertNull(servers.last("getqrcode"));
    }

    @Test
    public void refusedTopupResultFailsAPaidPay() throws Exception {
        FutureTask<String> pay = pay("prop100");
        TordedexActivity screens = toQrCode(KeyEvent.KEYCODE_ENTER);
        // the TV SDK's server no longer accepts this client's sign
        NetHander.netHander.sendKey = "stale key";
        // The order is paid, but TopupResult is refused, so the pay ends with "topupResult false".
        servers.pay(NetHander.threeRdOrderCode);

        JSONObject result = new JSONObject(result(pay, screens));
        assertEquals("false", result.getString("payResult"));
        assertEquals("topupResult false", result.getString("payResultInfo"));
    }

    @Test
    public void unknownProductIsRefusedBeforeAnyPayScreen() throws Exception {
        // Refused at TopupOrder before any screen is launched; the product id is still forwarded
        // as ManySDK_ProductID.
        JSONObject result = new JSONObject(pay("no-such-product").get(20, TimeUnit.SECONDS));
        assertEquals("toupOrder false", result.getString("payResultInfo"));
        assertEquals("no-such-product", servers.last("TopupOrder").params.get("ManySDK_ProductID"));
    }

    @Test
    public void twentyStoredOrdersShowTheNextScreenAndThePayIsNotPaid() throws Exception {
        IxteVikClient.cpId_ = StandInServers.PAY_CP_ID;
        IxteVikClient.gameId_ = StandInServers.PAY_GAME_ID;
        // Twenty stored orders send the pay to STAGE_NEXT without contacting the pay server.
        for (int i = 0; i < 20; i++) {
            IxteVikClient.addOrder("OLD-" + i);
        }
        FutureTask<String> pay = pay("prop100");
        TordedexActivity screens = Host.launch(TordedexActivity.class);

        assertEquals(TordedexActivity.STAGE_NEXT, TordedexActivity.stage);
        assertEquals("startPay:false", new JSONObject(result(pay, screens)).getString("payResultInfo"));
        assertEquals("未处理订单太多", IxteVikClient.resultInfo);
        assertEquals(0, servers.received.stream().filter(r -> r.path.startsWith("/paysdk/")).count());
    }

    @Test
    public void unfinishedOrdersAreThePaidOnesAndTheStoreEmptiesButKeepsTheUserId() throws Exception {
        IxteVikClient.cpId_ = StandInServers.PAY_CP_ID;
        IxteVikClient.gameId_ = StandInServers.PAY_GAME_ID;
        String[] orders = new String[2];
        for (int i = 0; i < 2; i++) {
            // toupOrder reads these statics; threeRdOrderCode then holds the pay-side order code
            // it got back.
            NetHander.productId = "prop100";
            NetHander.orderCode = "G-" + i;
            assertTrue(NetHander.netHander.toupOrder());
            orders[i] = NetHander.threeRdOrderCode;
            IxteVikClient.addOrder(orders[i]);
        }
        // Only the second order is paid.
        servers.pay(orders[1]);

        // Lists the game order code of the paid order only, then empties the pay-order store while
        // the TV SDK's record keeps the user id.
        assertEquals("[\"G-1\"]", client.getUnfinshOrders());
        assertNull(IxteVikClient.getCurrentOrders(StandInServers.PAY_CP_ID, StandInServers.PAY_GAME_ID));
        assertEquals(NetHander.sdkUserId, NetHander.rms.getString("tvsdk" + AppActivity.TVSDK_CP_ID + AppActivity.TVSDK_GAME_ID, 0));
    }
}
