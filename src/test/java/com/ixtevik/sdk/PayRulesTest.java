/*
 * Checks the pay SDK's rules without a running frame loop. setUp builds a TordedexActivity whose
 * view has no first screen, then stops its drawing thread so each test calls update and draw
 * itself. The tests cover the capped, de-duplicated order list, the pay-order store, key masks and
 * touch reporting, touch hit-testing, the return to the choice when no QR code comes, late network
 * replies, teardown on destroy, and anchored drawing at 1.5x. The state lives in statics of
 * IxteVikClient, TordedexView and the screens, so setUp resets the parts the tests rely on.
 */
package com.ixtevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tordedex.tv.sdk.utils.Font;
import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.Image;

import org.cocos2dx.javascript.Host;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import stubs.StandInServers;

/** Rules of the pay SDK's parts, with the test driving its screens frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    TordedexView view;

    @Before
    public void setUp() throws Exception {
        // a pay view with no screen of its own, whose frames the test runs itself
        TordedexActivity.stage = -1;
        // isExit is false so the thread starts, then set true and joined, so no frame runs
        // alongside the test.
        TordedexView.isExit = false;
        TordedexActivity activity = Robolectric.buildActivity(TordedexActivity.class).setup().get();
        view = activity.view;
        TordedexView.isExit = true;
        view.th.join();
        IxteVikClient.rmsActivity = activity;
        // cpId_ and gameId_ form the order list's key: "sdk" + "CP" + "G" gives the "sdkCPG"
        // written below.
        IxteVikClient.cpId_ = "CP";
        IxteVikClient.gameId_ = "G";
        // Clears key state left over from earlier tests.
        TordedexView.keyClear();
    }

    /**
     * Reads the private static screen Vector by reflection; its last element is the screen on top.
     */
    static Screen current() throws Exception {
        Field screens = TordedexView.class.getDeclaredField("currScreenVer");
        screens.setAccessible(true);
        return (Screen) ((Vector<?>) screens.get(null)).lastElement();
    }

    static List<String> orders() throws Exception {
        // getCurrentOrders returns JSON array text, or null when nothing is stored, so call this
        // only when orders exist.
        JSONArray array = new JSONArray(IxteVikClient.getCurrentOrders("CP", "G"));
        List<String> orders = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            orders.add(array.getString(i));
        }
        return orders;
    }

    @Test
    public void orderListKeepsOneCopyAndTheNewestTwentyAndLosesEveryCopyOnDelete() throws Exception {
        // O0..O20 make 21 entries and O20 is added again. The list keeps 20 and drops O0, holding
        // O20 once, oldest first: O1 at index 0 and O20 at index 19.
        for (int i = 0; i < 21; i++) {
            IxteVikClient.addOrder("O" + i);
        }
        IxteVikClient.addOrder("O20");
        assertEquals(20, orders().size());
        assertEquals("O1", orders().get(0));
        assertEquals("O20", orders().get(19));

        // Writes a list holding "A" twice directly, bypassing addOrder, to show delectedOrder
        // removes both copies.
        RmsAdapter.getInstance().put("sdkCPG", "[\"A\",\"B\",\"A\"]", 0);
        IxteVikClient.delectedOrder("A");
        assertEquals(List.of("B"), orders());
    }

    @Test
    public void payOrderStoreOverwritesSurvivesReopeningAndEmpties() {
        RmsAdapter store = RmsAdapter.getInstance();
        // Emptied first, so a record left by an earlier test cannot satisfy the null check.
        store.removeAll();
        assertNull(store.getString("k", 0));
        store.put("k", "first", 0);
        // The second put finds record 0 non-empty and overwrites it, so the store still holds one
        // record.
        store.put("k", "second", 0);
        assertEquals("second", store.getString("k", 0));
        assertEquals(1, RecordStore.openRecordStore("IxteVikPayOrders", false).getNumRecords());
        store.removeAll();
        // After removeAll, getString reopens an empty store and returns null.
        assertNull(store.getString("k", 0));
    }

    @Test
    public void keysSetTheirMasksAndATouchIsReportedOnceWhereItWasLifted() {
        // Pairs of raw keycode and expected mask; one key can set several bits, e.g. 4 (back) sets
        // M_KEY_0, M_KEY_KEY3 and M_KEY_SOFT_R.
        int[][] masks = { { KeyEvent.KEYCODE_DPAD_UP, TordedexView.M_KEY_UP }, { KeyEvent.KEYCODE_DPAD_DOWN, TordedexView.M_KEY_DOWN },
                { KeyEvent.KEYCODE_DPAD_LEFT, TordedexView.M_KEY_LEFT }, { KeyEvent.KEYCODE_DPAD_RIGHT, TordedexView.M_KEY_RIGHT },
                { 66, TordedexView.M_KEY_OK }, { 23, TordedexView.M_KEY_OK }, { 188, TordedexView.M_KEY_OK },
                { 4, TordedexView.M_KEY_0 | TordedexView.M_KEY_KEY3 | TordedexView.M_KEY_SOFT_R },
                { 199, TordedexView.M_KEY_0 | TordedexView.M_KEY_KEY3 | TordedexView.M_KEY_SOFT_R },
                { 7, TordedexView.M_KEY_0 | TordedexView.M_KEY_SOFT_R }, { 8, TordedexView.M_KEY_1 }, { 82, TordedexView.M_KEY_1 },
                { 189, TordedexView.M_KEY_1 }, { 9, TordedexView.M_KEY_2 }, { 10, TordedexView.M_KEY_3 }, { 11, TordedexView.M_KEY_4 },
                { 12, TordedexView.M_KEY_5 }, { 13, TordedexView.M_KEY_6 }, { 14, TordedexView.M_KEY_7 }, { 15, TordedexView.M_KEY_8 },
                { 16, TordedexView.M_KEY_9 } };
        for (int[] key : masks) {
            TordedexView.keyClear();
            view.onKeyDown(key[0], new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
            // Exact equality, so each key sets only its own bits.
            assertEquals("key " + key[0], key[1], TordedexView.keyBuff);
        }

        TordedexView.keyClear();
        view.onKeyDown(21, new KeyEvent(KeyEvent.ACTION_DOWN, 21));
        view.onKeyDown(66, new KeyEvent(KeyEvent.ACTION_DOWN, 66));
        // With LEFT and OK held, OK|UP is false while OK|LEFT is true, so every bit of the mask
        // must be held.
        assertFalse(TordedexView.iskeyPressed(TordedexView.M_KEY_OK | TordedexView.M_KEY_UP));
        assertTrue(TordedexView.iskeyPressed(TordedexView.M_KEY_OK | TordedexView.M_KEY_LEFT));
        view.onKeyUp(66, new KeyEvent(KeyEvent.ACTION_UP, 66));
        // Releasing OK empties the whole buffer, LEFT included, though LEFT was never released.
        assertEquals(0, TordedexView.keyBuff);

        long now = SystemClock.uptimeMillis();
        // A press reports no touch. The lift stores its raw point (7, 8), and isTouched is true
        // once, then false.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0));
        assertFalse(TordedexView.isTouched());
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 7, 8, 0));
        assertEquals(7, SelectPayScreen.g_ptUpPoint.x);
        assertTrue(TordedexView.isTouched());
        assertFalse(TordedexView.isTouched());
    }

    @Test
    public void touchOnAMethodChoosesItAndOpensItsPayScreen() throws Exception {
        // Both flags preset, so update skips submission and goes straight to input.
        SelectPayScreen.hasTopupOrder = true;
        SelectPayScreen.isTopupSuccess = true;
        SelectPayScreen select = new SelectPayScreen(2);
        TordedexView.switchToScreen(select);
        // the third method's rectangle, in the real pixels of this screen
        long now = SystemClock.uptimeMillis();
        // 10 design pixels inside the third button: x 150 + 680 + 10 = 840 and y 390, scaled to
        // this screen's pixels.
        float x = (SelectPayScreen.BTN_X + 2 * SelectPayScreen.BTN_GAP + 10) * TordedexView.scaleWidht;
        float y = (SelectPayScreen.BTN_Y + 10) * TordedexView.scaleHeight;
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // One frame handles the touch and calls toPay(2).
        select.update();

        assertEquals(2, PayScreen.selectPayIndex);
        assertTrue(current() instanceof PayScreen);
    }

    @Test
    public void payScreenWithoutQrCodeGoesBackToTheChoice() throws Exception {
        // The order code is one the servers never issued, so no QR code comes back.
        StandInServers servers = Host.startServers();
        IxteVikClient.orderCode_ = "NEVER-ISSUED";
        PayScreen pay = new PayScreen(3);
        TordedexView.switchToScreen(pay);
        // The frame thread is stopped, so the test runs 60 frames by hand.
        for (int i = 0; i < 60; i++) {
            pay.update();
        }
        servers.stop();

        assertEquals("NEVER-ISSUED", servers.last("getqrcode").params.get("OrderCode"));
        assertTrue(current() instanceof SelectPayScreen);
        assertEquals(0, current().screenId);
        // no code was shown, so no order is kept as pending
        assertNull(IxteVikClient.getCurrentOrders("CP", "G"));
    }

    @Test
    public void aReplyThatComesAfterItsRequestGaveUpIsNotTakenForTheNextOne() throws Exception {
        NetHander net = new NetHander();
        // Each reply arrives after its request has given up: the first call returns "", and the
        // second gets "second", not the stale "first".
        net.serverUrl = Host.lateServer(qr("first"), qr("second"));
        assertEquals("", net.getTwoDimensionCode("O1", 100, "B", "", "alipay", "p"));
        assertEquals("second", net.getTwoDimensionCode("O2", 100, "B", "", "alipay", "p"));
    }

    static String qr(String url) {
        // Description holds JSON as a string, so the inner quotes are escaped twice.
        return "{\"Result\":0,\"Description\":\"{\\\"QRImgUrl\\\":\\\"" + url + "\\\"}\"}";
    }

    @Test
    public void destroyingThePayScreensEndsTheirFramesAndThePay() throws Exception {
        // Reset so a fresh frame thread runs and the pay's end can be seen flipping.
        TordedexView.isExit = false;
        IxteVikClient.isPayEnd = false;
        ActivityController<TordedexActivity> shown = Robolectric.buildActivity(TordedexActivity.class).setup();
        Thread frames = shown.get().view.th;
        // Destroy reaches onDestroy while the thread is alive, which closes the pay.
        shown.destroy();
        frames.join(2000);
        assertFalse(frames.isAlive());
        assertTrue(IxteVikClient.isPayEnd);
    }

    @Test
    public void payFrameDrawsTheBackgroundAndTheAnchoredTexts() {
        // Zoom 1.5 for images and drawing, matching the 1920x1080 frame, which is 1280x720 times
        // 1.5.
        Image.setConfig(true, 1.5f, 1.5f, view.activity);
        Graphics.setConfig(true, 1.5f, 1.5f);
        IxteVikClient.productInfo_ = "600金币";
        IxteVikClient.orderCode_ = "MS1";
        PayScreen pay = new PayScreen(3);
        pay.init();
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // Set before draw, which selects these fonts.
        TordedexView.currentFont = Font.getFont(0, 0, 30);
        TordedexView.largeFont = Font.getFont(0, 0, 52);
        pay.draw(new Graphics(new Canvas(frame)));

        // Opposite corners show the background colour, so the scaled background fills the frame.
        assertEquals(0x101830, frame.getPixel(2, 2) & 0xffffff);
        assertEquals(0x101830, frame.getPixel(1917, 1077) & 0xffffff);
        // "商品：..." hangs from (640, 240), top-left, at 1.5x: white pixels right of and below (960, 360), none left of it
        assertTrue(white(frame, 960, 360, 1060, 390));
        assertFalse(white(frame, 900, 360, 958, 390));
        assertFalse(white(frame, 960, 340, 1060, 358));
    }

    /**
     * True if any pixel in [left, right) x [top, bottom) is pure white, ignoring alpha.
     */
    static boolean white(Bitmap frame, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if ((frame.getPixel(x, y) & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }
}
