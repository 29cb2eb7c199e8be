package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.utils.Graphics;
import com.tordedex.tv.sdk.utils.TVSDKView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubs.StandInServers;

/** What the tests do in the host's place: the servers, WeChat, starting activities, keys. */
public class Host {

    public static StandInServers startServers() throws Exception {
        // The servers check signs with the same keys the app signs with.
        return StandInServers.start(AppActivity.TVSDK_KEY, "YOUR_SIGN_KEY");
    }

    /** TVSDKClient.init with the game's parameters, as AppActivity passes them. */
    public static String init(TVSDKClient client, Activity game, String deviceId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", AppActivity.TVSDK_KEY);
        map.put("cpId", AppActivity.TVSDK_CP_ID);
        map.put("gameId", AppActivity.TVSDK_GAME_ID);
        map.put("deviceId", deviceId);
        map.put("userId", "");
        return client.init(map, game);
    }

    /** A WeChat app on the device, signed as the WeChat SDK checks it. */
    public static void installWeChat() throws Exception {
        // The WeChat SDK accepts an installed WeChat only if its signature matches
        // WX_APP_SIGNATURE. Copying that field makes the installed package pass the check.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] { new Signature((String) sig.get(null)) };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds. */
    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Main-looper work runs only when idled here. Without this, a condition that waits on
            // posted work would never change.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Creates the activity of that class once the code has asked for it, as the system would. */
    public static <T extends Activity> T launch(Class<T> cls) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        // Started activities are only queued, not created. Intents for other classes are taken off
        // the queue and dropped while waiting.
        await(cls.getSimpleName() + " to be started", 20000, () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(cls.getName())) {
                intent[0] = next;
            }
            return intent[0] != null;
        });
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }

    /** A key held for 100 ms, two frames of the SDK views, then let go for as long, as a hand presses it. */
    public static void press(Activity activity, int keyCode) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Thread.sleep(100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Thread.sleep(100);
    }

    /**
     * The colour at the centre of the TV SDK's next frame. The view's own thread may switch screens
     * while this thread draws; such a torn frame is drawn again.
     */
    public static int tvCentre() {
        Bitmap frame = Bitmap.createBitmap(TVSDKView.factSW, TVSDKView.factSH, Bitmap.Config.ARGB_8888);
        // Tries up to five draws, then the fifth failure is thrown.
        for (int tries = 1; ; tries++) {
            try {
                TVSDKView.draw(new Graphics(new Canvas(frame)));
                // The alpha byte is masked off so the colour compares as plain RGB.
                return frame.getPixel(TVSDKView.factSW / 2, TVSDKView.factSH / 2) & 0xffffff;
            } catch (RuntimeException torn) {
                if (tries == 5) {
                    throw torn;
                }
            }
        }
    }

    /**
     * A server on this machine, over http, that answers its first request only once a second one
     * has come, and the second half a second later; each reply as the SDK servers send it, length
     * first. Returns its URL.
     */
    public static String lateServer(String first, String second) throws IOException {
        // Port 0 picks a free port; the backlog of 2 holds both connections, on loopback only.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Both sockets are accepted before either is answered, so the first reply goes out
            // only after the second request connects.
            try (ServerSocket s = server; Socket one = s.accept(); Socket two = s.accept()) {
                answer(one, first);
                Thread.sleep(500);
                answer(two, second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    static void answer(Socket socket, String reply) throws IOException {
        StandInServers.head(socket);
        byte[] body = StandInServers.framed(reply.getBytes(StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        // The exact Content-Length and Connection: close let the client read the framed body and
        // see the end.
        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    public static Thread thread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        // Null when no thread has that name.
        return null;
    }
}
