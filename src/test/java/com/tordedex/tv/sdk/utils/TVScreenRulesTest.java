/*
 * Checks the TV SDK's screen rules under Robolectric: how key codes map to key masks, how the
 * touch flag clears, the order of LogoScreen stages, the drawing of a scaled logo, and
 * RmsAdapter's record store. setUp gives NetHander an activity, sets Image and Graphics unscaled,
 * and clears the static key buffer and isExit, because these statics carry over between tests.
 * frames calls Screen.update on the test thread, so the stage checks count frames exactly and no
 * timer is involved.
 */
package com.tordedex.tv.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TVScreenRulesTest {

    Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // NetHander holds the activity in a static field, which is shared by every screen under
        // test.
        NetHander.activity = activity;
        Image.setConfig(false, 1, 1, activity);
        Graphics.setConfig(false, 1, 1);
        // The key buffer and the exit flag are static, so a earlier test would otherwise leave
        // keys or an exit behind.
        TVSDKView.keyClear();
        TVSDKView.isExit = false;
    }

    /**
     * Only the size matters where this is used: it serves as loaded adverts and events, and as a
     * frame that drawing then covers.
     */
    static Bitmap solid(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each update is one frame, so a stage's length can be asserted as a count of calls.
     */
    void frames(Screen screen, int n) {
        for (int i = 0; i < n; i++) {
            screen.update();
        }
    }

    @Test
    public void keysSetTheirMasksAndAreClearedOnlyOnceRead() throws Exception {
        // With no logos, and adverts and events off and marked as loaded, the view has nothing to
        // show.
        NetHander.pngs = new String[0];
        NetHander.hasGuanggao = false;
        NetHander.hasHuodong = false;
        NetHander.getGuanggaoImageEnd = true;
        NetHander.getHuodongImageEnd = true;
        TVSDKView view = Robolectric.buildActivity(TVSDKShowActivity.class).setup().get().view;
        // nothing to show: the view's own frames end at once
        view.th.join();
        // Each pair is a key code and the exact keyBuff it must leave behind. Several raw codes
        // also map to masks. 199 sets three bits, KEYCODE_0 sets two, and BACK sets none.
        int[][] masks = { { KeyEvent.KEYCODE_DPAD_UP, TVSDKView.M_KEY_UP }, { KeyEvent.KEYCODE_DPAD_DOWN, TVSDKView.M_KEY_DOWN },
                { KeyEvent.KEYCODE_DPAD_LEFT, TVSDKView.M_KEY_LEFT }, { KeyEvent.KEYCODE_DPAD_RIGHT, TVSDKView.M_KEY_RIGHT },
                { KeyEvent.KEYCODE_ENTER, TVSDKView.M_KEY_OK }, { 23, TVSDKView.M_KEY_OK }, { 188, TVSDKView.M_KEY_OK },
                { 199, TVSDKView.M_KEY_0 | TVSDKView.M_KEY_KEY3 | TVSDKView.M_KEY_SOFT_R },
                { KeyEvent.KEYCODE_0, TVSDKView.M_KEY_0 | TVSDKView.M_KEY_SOFT_R }, { KeyEvent.KEYCODE_BACK, 0 },
                { KeyEvent.KEYCODE_1, TVSDKView.M_KEY_1 }, { 82, TVSDKView.M_KEY_1 }, { 189, TVSDKView.M_KEY_1 },
                { KeyEvent.KEYCODE_2, TVSDKView.M_KEY_2 }, { KeyEvent.KEYCODE_3, TVSDKView.M_KEY_3 }, { KeyEvent.KEYCODE_4, TVSDKView.M_KEY_4 },
                { KeyEvent.KEYCODE_5, TVSDKView.M_KEY_5 }, { KeyEvent.KEYCODE_6, TVSDKView.M_KEY_6 }, { KeyEvent.KEYCODE_7, TVSDKView.M_KEY_7 },
                { KeyEvent.KEYCODE_8, TVSDKView.M_KEY_8 }, { KeyEvent.KEYCODE_9, TVSDKView.M_KEY_9 } };
        // The buffer is cleared before every key so that each mask is checked on its own, without
        // bits left from the key before.
        for (int[] key : masks) {
            TVSDKView.keyClear();
            view.onKeyDown(key[0], new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
            assertEquals("key " + key[0], key[1], TVSDKView.keyBuff);
        }

        TVSDKView.keyClear();
        // LEFT then ENTER, with no read in between, leaves both bits held. The OK|UP check is not
        // matched even though OK is held.
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK | TVSDKView.M_KEY_UP));
        // never read, left stays with OK; once read, both go on the next key
        assertTrue(TVSDKView.iskeyPressed(TVSDKView.M_KEY_OK | TVSDKView.M_KEY_LEFT));
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(TVSDKView.M_KEY_UP, TVSDKView.keyBuff);

        // Touch follows the same rule as keys: isTouched is true once and then false, because
        // reading it clears it.
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(TVSDKView.isTouched());
        assertFalse(TVSDKView.isTouched());
    }

    @Test
    public void destroyingTheLogoScreensEndsTheirFramesAndLetsLoginGoOn() throws Exception {
        // A single logo with a long time keeps the frame thread busy, so destroying the activity
        // is what has to end it.
        NetHander.pngs = new String[] { "logo1.png" };
        NetHander.logoTime = new float[] { 100 };
        ActivityController<TVSDKShowActivity> shown = Robolectric.buildActivity(TVSDKShowActivity.class).setup();
        Thread frames = shown.get().view.th;
        shown.destroy();
        // The timed join keeps the test from hanging; isAlive then proves the thread stopped, and
        // isExit lets login go on.
        frames.join(2000);
        assertFalse(frames.isAlive());
        assertTrue(TVSDKView.isExit);
    }

    @Test
    public void logosThenAdUntilOkThenEventsForTheirTimesThenExit() {
        // Two logos, a loaded advert, and two events with times 0.1 and -1. The -1 event stays up
        // until OK is pressed.
        NetHander.pngs = new String[] { "logo1.png", "logo2.png" };
        NetHander.logoTime = new float[] { 0.1f, 0.2f };
        NetHander.hasGuanggao = true;
        NetHander.getGuanggaoImageEnd = true;
        NetHander.getGuanggaoImgLose = false;
        NetHander.imgGuanggao = solid(8, 8);
        NetHander.hasHuodong = true;
        NetHander.getHuodongImageEnd = true;
        NetHander.imgHuodong = new Bitmap[] { solid(8, 8), solid(8, 8) };
        NetHander.huodongShowTime = new float[] { 0.1f, -1f };
        LogoScreen screen = new LogoScreen(1);
        screen.init();

        assertEquals(LogoScreen.STAGE_LOGO, LogoScreen.stage);
        // The expected path is showIndex 2 after two frames, still STAGE_LOGO after five, and
        // STAGE_GUANGGAO by frame 35.
        frames(screen, 2);
        assertEquals(2, LogoScreen.showIndex);
        frames(screen, 3);
        assertEquals(LogoScreen.STAGE_LOGO, LogoScreen.stage);
        frames(screen, 30);
        assertEquals(LogoScreen.STAGE_GUANGGAO, LogoScreen.stage);

        // The advert does not end on time. One frame with OK in the buffer moves the screen on to
        // the events.
        TVSDKView.keyBuff = TVSDKView.M_KEY_OK;
        frames(screen, 1);
        assertEquals(LogoScreen.STAGE_HUODONG, LogoScreen.stage);
        frames(screen, 2);
        assertEquals(2, LogoScreen.showIndex);
        // The second event's -1 time never runs out: 100 frames leave isExit false, and only OK
        // sets it.
        frames(screen, 100);
        assertFalse(TVSDKView.isExit);
        TVSDKView.keyBuff = TVSDKView.M_KEY_OK;
        frames(screen, 1);
        assertTrue(TVSDKView.isExit);

        // an advert that failed to load is passed straight on
        TVSDKView.isExit = false;
        // With the advert marked as failed and showIndex already past both logos, toLogo reaches
        // STAGE_HUODONG in one frame and skips the advert. The single 0.1 event then exits within
        // two frames.
        NetHander.getGuanggaoImgLose = true;
        NetHander.huodongShowTime = new float[] { 0.1f };
        LogoScreen.showIndex = 2;
        screen.toLogo();
        frames(screen, 1);
        assertEquals(LogoScreen.STAGE_HUODONG, LogoScreen.stage);
        frames(screen, 2);
        assertTrue(TVSDKView.isExit);
    }

    @Test
    public void logoFrameDrawsTheAnchoredLogoScaledToTheRealScreen() {
        // Image and Graphics both scale by 1.5, so the 1280x720 layout fills a 1920x1080 frame and
        // the logo centre (640, 360) lands at (960, 540).
        Image.setConfig(true, 1.5f, 1.5f, activity);
        Graphics.setConfig(true, 1.5f, 1.5f);
        NetHander.pngs = new String[] { "logo1.png" };
        NetHander.logoTime = new float[] { 1 };
        LogoScreen screen = new LogoScreen(1);
        screen.init();
        frames(screen, 10);
        Bitmap frame = solid(1920, 1080);
        screen.draw(new Graphics(new Canvas(frame)));

        // logo1: 400x200 with its blue inset by an eighth, centred on (640, 360) at 1.5x
        assertEquals(0x145AC8, frame.getPixel(960, 540) & 0xffffff);
        // The 400x200 logo is 600x300 after scaling and spans x 660 to 1260 and y 390 to 690. The
        // blue inset is 50 by 25 before scaling, or 75 by 37.5 after, so the blue starts at x 735
        // and y 427.5. That makes x 738 blue, x 730 white, and y 420 white.
        assertEquals(0x145AC8, frame.getPixel(738, 540) & 0xffffff);
        assertEquals(0xFFFFFF, frame.getPixel(730, 540) & 0xffffff);
        assertEquals(0xFFFFFF, frame.getPixel(960, 420) & 0xffffff);
    }

    @Test
    public void recordStoreKeepsRecordsByIdAcrossReopening() {
        // Before anything is stored, the list of names is null, a missing record reads null, and
        // the count is 0.
        assertNull(RmsAdapter.getAllDbNames());
        RmsAdapter rms = new RmsAdapter("rules");
        assertNull(rms.getString("a", 1));
        assertEquals(0, rms.getNumRecords());
        // The last argument is the record id. Writing id 1 again replaces "one" with "uno", so
        // three records remain, not four.
        rms.put("a", "one", 1);
        rms.put("b", new byte[] { 1, 2, 3 }, 2);
        rms.put("c", 42, 3);
        rms.put("a", "uno", 1);

        // A new adapter with the same name sees every record, so records last beyond the adapter
        // object that wrote them.
        RmsAdapter reopened = new RmsAdapter("rules");
        assertEquals(3, reopened.getNumRecords());
        assertEquals("uno", reopened.getString("a", 1));
        assertArrayEquals(new byte[] { 1, 2, 3 }, reopened.getByteArray("b", 2));
        // The four-argument read of record 2 is expected to return {2, 3}, a part of the stored
        // {1, 2, 3}.
        assertArrayEquals(new byte[] { 2, 3 }, reopened.getByteArray("b", 1, 2, 2));
        assertEquals(42, reopened.getInt("c", 3));
        // An absent record gives the default 7 instead of null or an error.
        assertEquals(7, reopened.getDefaultInt("d", 7, 9));

        // Removing id 2 moves the record that was id 3 down to id 2, so "c" is now read with id 2.
        reopened.remove(2);
        assertEquals(2, reopened.getNumRecords());
        assertEquals(42, reopened.getInt("c", 2));
        reopened.removeAll();
        assertEquals(0, reopened.getNumRecords());
        assertNull(reopened.getString("a", 1));

        // Writing a second store creates a second name. The names are sorted before comparing, and
        // deleteDB drops only "rules".
        new RmsAdapter("settings").put("volume", 5, 1);
        String[] names = RmsAdapter.getAllDbNames();
        Arrays.sort(names);
        assertArrayEquals(new String[] { "rules", "settings" }, names);
        RmsAdapter.deleteDB("rules");
        assertArrayEquals(new String[] { "settings" }, RmsAdapter.getAllDbNames());
    }
}
