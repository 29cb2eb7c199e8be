/*
 * Runs TVSDKClient and NetHander under Robolectric against the servers from Host.startServers,
 * with a plain Activity standing as the game. setUp gives each test fresh servers and a fresh
 * activity, and tearDown stops them. Most tests call loginWithAnOrder first. They then check
 * NetHander's static fields and the last request the servers received under a given name.
 * NetHander keeps its state in statics, so whatever one call leaves there is what the next call
 * reads.
 */
package com.tordedex.tv.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.TVSDKGlobe;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Host;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import stubs.StandInServers;

/** The TV SDK's calls to its server, answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TVSDKTest {

    /**
     * Started in setUp and stopped in tearDown, so the requests it has received belong to one test
     * only.
     */
    StandInServers servers;
    TVSDKClient client = new TVSDKClient();
    Activity game;

    @Before
    public void setUp() throws Exception {
        servers = Host.startServers();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        game.finish();
        servers.stop();
    }

    /**
     * Counts received requests whose path ends with /name.ashx, so "GetUserID" matches
     * /GetUserID.ashx.
     */
    long requests(String name) {
        return servers.received.stream().filter(r -> r.path.endsWith("/" + name + ".ashx")).count();
    }

    /**
     * Runs init, login, third-party config and a top-up order in this order, setting productId
     * before toupOrder. It leaves NetHander.threeRdOrderCode set for the notify and order-end
     * checks that follow.
     */
    void loginWithAnOrder() {
        Host.init(client, game, "device-1");
        NetHander.netHander.login();
        NetHander.netHander.get3rdConfig();
        NetHander.productId = "prop100";
        assertTrue(NetHander.netHander.toupOrder());
    }

    @Test
    public void initStoresTheServersUserIdAndASecondInitReadsItBack() throws Exception {
        // The first init answers with bossId, maxPrice and a userId starting with U, and stores
        // payWay and userId in NetHander.
        JSONObject first = new JSONObject(Host.init(client, game, "device-1"));
        assertEquals("1001", first.getString("bossId"));
        assertEquals("2001", NetHander.payWay);
        assertEquals("10000", first.getString("maxPrice"));
        assertTrue(first.getString("userId").startsWith("U"));
        assertEquals(first.getString("userId"), NetHander.userId);

        // A new client with the same device id must return the same userId while GetUserID stays
        // at one request, so the second init reads the stored id instead of asking the server.
        JSONObject second = new JSONObject(Host.init(new TVSDKClient(), game, "device-1"));
        assertEquals(first.getString("userId"), second.getString("userId"));
        assertEquals(1, requests("GetUserID"));
    }

    @Test
    public void aReplyThatComesAfterItsRequestGaveUpIsNotTakenForTheNextOne() throws Exception {
        Host.init(client, game, "device-1");
        // lateServer holds back its answer to the first request until a second one arrives.
        // uti("d1") gives up and returns "", and the second call must get its own Result 0 rather
        // than the late Result 1.
        NetHander.netHander.serverUrl = Host.lateServer("{\"Result\":1}", "{\"Result\":0}");
        assertEquals("", NetHander.netHander.uti("d1"));
        assertEquals("{\"Result\":0}", NetHander.netHander.uti("d2"));
    }

    @Test
    public void closeLogsOutWithTheControlMode() {
        Host.init(client, game, "device-1");
        NetHander.netHander.login();
        // With control mode on, close sends OperationType shoubing together with the SessionID
        // from login, and gets Result 0.
        TVSDKGlobe.setControlMode(true);
        client.close();
        assertEquals("shoubing", servers.last("logout").params.get("OperationType"));
        assertEquals(NetHander.sdkSessionId, servers.last("logout").params.get("SessionID"));
        assertTrue(NetHander.receiveString.contains("\"Result\":0"));

        TVSDKGlobe.setControlMode(false);
        client.close();
        assertEquals("yaokongqi", servers.last("logout").params.get("OperationType"));
        // the session has ended
        assertTrue(NetHander.receiveString.contains("\"Result\":1"));
    }

    @Test
    public void propNotifySendsOneOrZeroForTheLastOrder() {
        loginWithAnOrder();
        // true sends Result "1" and false sends "0", both for the order code left by
        // loginWithAnOrder.
        assertTrue(TVSDKGlobe.gamePropNotify(true));
        assertEquals("1", servers.last("GamePropNotify").params.get("Result"));
        assertTrue(TVSDKGlobe.gamePropNotify(false));
        assertEquals("0", servers.last("GamePropNotify").params.get("Result"));
        assertEquals(NetHander.threeRdOrderCode, servers.last("GamePropNotify").params.get("ManySDK_OrderCode"));
        assertEquals("1.1", TVSDKGlobe.getTvsdkVersion());
    }

    @Test
    public void tokenPasswordAndBeijingCallsReadTheirReplies() throws Exception {
        loginWithAnOrder();
        for (String reply : new String[] { NetHander.netHander.uti("d1"), NetHander.netHander.uti_1_1("d1"),
                NetHander.netHander.uti_1_1_test("d1") }) {
            assertEquals(0, new JSONObject(reply).getInt("Result"));
        }
        // The password comes back six characters long; checkPassword accepts it and rejects it
        // with one character added.
        String password = NetHander.netHander.getPassword(NetHander.sdkUserId);
        assertEquals(6, password.length());
        assertTrue(NetHander.netHander.checkPassword(password, "token", NetHander.sdkUserId, "SP01"));
        assertFalse(NetHander.netHander.checkPassword(password + "x", "token", NetHander.sdkUserId, "SP01"));
        // an unknown user: the raw reply comes back
        assertTrue(NetHander.netHander.getPassword("nobody").contains("\"Result\":1"));
        // A successful payment returns true and leaves "success" in payforBeijingliantongInfo.
        assertTrue(NetHander.netHander.payForBeijingliantong(100, "token", "user-code"));
        assertEquals("success", NetHander.payforBeijingliantongInfo);
    }

    @Test
    public void monthlyAndOrderEndCallsFollowThePaidOrder() {
        loginWithAnOrder();
        String userId = NetHander.sdkUserId;
        // With an empty argument, the monthly user-id call leaves sdkUserId as login set it.
        NetHander.netHander.getUserIdFromServerForBaoyue("");
        assertEquals(userId, NetHander.sdkUserId);
        assertTrue(NetHander.netHander.heartBeatBaoyue());
        // Before servers.pay the order is not ended: the checks give 0, false and 0.
        assertEquals(0, NetHander.netHander.getOrderIsEnd(NetHander.threeRdOrderCode));
        assertFalse(NetHander.netHander.topupResultBaoyue("1"));
        assertEquals(0, NetHander.netHander.getMonthInfo());

        // After the order is paid, the same checks give 1, true and 1, and monthEndTime is filled
        // in.
        servers.pay(NetHander.threeRdOrderCode);
        assertEquals(1, NetHander.netHander.getOrderIsEnd(NetHander.threeRdOrderCode));
        assertTrue(NetHander.netHander.topupResultBaoyue("1"));
        assertEquals(1, NetHander.netHander.getMonthInfo());
        assertEquals("20991231", NetHander.monthEndTime);
    }

    @Test
    public void requestsCarryTheirParametersInOrderWithEncodedValuesAndTheSign() throws Exception {
        // Device id AB is expected to arrive as |65||66|, each character's code between bars. The
        // parameters must come in the order shown, with sign last.
        Host.init(client, game, "AB");
        StandInServers.Request request = servers.last("GetUserID");
        assertEquals(List.of("BossID", "C_3rd_UserID", "DeviceID", "Extend", "ManySDK_GameID", "ManySDK_UserID", "PayWay",
                "Version", "sign"), List.copyOf(request.params.keySet()));
        assertEquals("|65||66|", request.params.get("DeviceID"));
        // Rebuilds the signed text by joining the values in parameter order, with TVSDK_KEY in
        // place of the sign itself.
        StringBuilder values = new StringBuilder();
        for (String name : request.params.keySet()) {
            values.append(name.equals("sign") ? AppActivity.TVSDK_KEY : request.params.get(name));
        }
        // BigInteger(1, …) reads the digest as a positive number, and %032X writes it as 32
        // upper-case hex digits, keeping leading zeros.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(values.toString().getBytes("UTF-8"))));
        assertEquals(md5, request.params.get("sign"));
    }
}
