/*
 * Stand-in for the two SDK servers, which can't be had here: the TV SDK's
 * (https://api.service.example/tvsdk/sdk/: users, sessions, products, orders, ads and events) and
 * the pay SDK's (https://pay.example/paysdk/sdk/: pay orders, QR codes, order status), with the
 * placeholder images they hand out. One server on 127.0.0.1 answers for both by path; start()
 * points the JVM's https proxy setting at it, so the SDKs' own URLs reach it unchanged. As the
 * proxy, it opens a tunnel for each CONNECT and speaks TLS in it, with a certificate for both host
 * names made for this run by the JDK's keytool, which start() has the JVM trust. Like the servers
 * it stands for, it answers https alone.
 *
 * Replies are as the two NetHander.doSend_ read them: a 4-byte little-endian length, then the
 * body (GB2312 for /tvsdk/, UTF-8 for /paysdk/). Every request is checked against its sign, the
 * upper-case MD5 of the values in order and then the key. Billing answers unpaid: an order is
 * paid only when pay() is called, as the player paying after scanning the QR code.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StandInServers implements Runnable {

    public static final String TV = "https://api.service.example/tvsdk/";
    public static final String PAY = "https://pay.example/paysdk/";

    // Get3rdconfig's products, one column each
    static final String[] PRODUCT_IDS = { "prop100", "prop600", "prop1200" };
    static final String[] PRODUCT_NAMES = { "100金币", "600金币", "1200金币" };
    static final String[] PRODUCT_MONEY = { "100", "600", "1200" };
    public static final String PAY_CP_ID = "CP001";
    public static final String PAY_GAME_ID = "GAME001";

    /** One received request: its path and its parameters in the order sent, values decoded. */
    public static class Request {
        public final String path;
        public final LinkedHashMap<String, String> params;

        Request(String path, LinkedHashMap<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    static class Order {
        String gameOrderCode = "";
        int money;
        boolean payOrder;
        boolean paid;
    }

    public final List<Request> received = new CopyOnWriteArrayList<Request>();
    private final Map<String, String> usersByDevice = new ConcurrentHashMap<String, String>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> monthUsers = new ConcurrentHashMap<String, String>();
    private final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    private final String tvKey;
    private final String payKey;
    private final ServerSocket server;
    private int counter = 0;
    private static SSLContext tls;

    private StandInServers(String tvKey, String payKey) throws IOException {
        this.tvKey = tvKey;
        this.payKey = payKey;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts a server on a free port and points https.proxyHost/https.proxyPort at it. */
    public static StandInServers start(String tvKey, String payKey) throws Exception {
        StandInServers s = new StandInServers(tvKey, payKey);
        Thread t = new Thread(s, "stand-in servers");
        t.setDaemon(true);
        t.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + s.server.getLocalPort());
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        return s;
    }

    /** A self-signed certificate for both host names, its key, and trust in it. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File file = File.createTempFile("stand-in", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=stand-in",
                    "-ext", "SAN=dns:api.service.example,dns:pay.example", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", "stand-in").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, "stand-in".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "stand-in".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return tls;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The player pays the order: from now on both servers report it paid. */
    public void pay(String orderCode) {
        orders.get(orderCode).paid = true;
    }

    public Request last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.endsWith("/" + name + ".ashx")) {
                return received.get(i);
            }
        }
        return null;
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    public void run() {
                        serve(socket);
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            // "CONNECT host:443 HTTP/1.1", then "GET /path?query HTTP/1.1" inside the tunnel
            head(socket);
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
            tunnel.setUseClientMode(false);
            socket = tunnel;
            String target = new String(head(socket).split(" ")[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            for (String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&")) {
                int e = pair.indexOf('=');
                params.put(e < 0 ? pair : pair.substring(0, e), e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            }
            received.add(new Request(path, params));

            byte[] body;
            String type = "application/octet-stream";
            if (path.startsWith("/tvsdk/sdk/") || path.startsWith("/paysdk/sdk/")) {
                boolean tv = path.startsWith("/tvsdk/");
                String name = path.substring(path.lastIndexOf('/') + 1).replace(".ashx", "");
                JSONObject reply;
                if (!signed(params, tv ? tvKey : payKey)) {
                    reply = reply(1, "sign error");
                } else {
                    reply = tv ? tv(name, params) : pay(name, params);
                }
                body = framed(reply.toString().getBytes(tv ? Charset.forName("GB2312") : StandardCharsets.UTF_8));
            } else {
                body = image(path, params);
                type = "image/png";
            }
            OutputStream out = socket.getOutputStream();
            String head = body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                    : "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n";
            out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The request line; the headers after it are read past. */
    public static String head(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        }
        return requestLine;
    }

    /** A reply body as the SDKs read it: the text's length, 4 bytes little-endian, then the text. */
    public static byte[] framed(byte[] text) {
        byte[] body = new byte[text.length + 4];
        for (int i = 0; i < 4; i++) {
            body[i] = (byte) (text.length >> (8 * i));
        }
        System.arraycopy(text, 0, body, 4, text.length);
        return body;
    }

    private static boolean signed(LinkedHashMap<String, String> params, String key) throws Exception {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (!p.getKey().equals("sign")) {
                values.append(p.getValue());
            }
        }
        return md5(values + key).equals(params.get("sign"));
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static JSONObject reply(int result, Object description) throws JSONException {
        return new JSONObject().put("Result", result).put("Description", description.toString());
    }

    private synchronized String next(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", ++counter);
    }

    private String userFor(String deviceId) {
        String userId = usersByDevice.get(deviceId);
        if (userId == null) {
            userId = next("U");
            usersByDevice.put(deviceId, userId);
        }
        return userId;
    }

    private JSONObject tv(String name, Map<String, String> p) throws Exception {
        String session = p.get("SessionID");
        Order order = orders.get(String.valueOf(p.get("ManySDK_OrderCode")));
        switch (name) {
            case "GetUserID":
            case "GetUserID_Month":
                return reply(0, userFor(p.get("DeviceID")));
            case "login": {
                String userId = p.get("ManySDK_UserID").isEmpty() ? userFor(p.get("DeviceID")) : p.get("ManySDK_UserID");
                String sessionId = next("S");
                sessions.put(sessionId, userId);
                return reply(0, new JSONObject().put("ManySDK_UserID", userId).put("ManySDK_UserToken", md5(sessionId + userId))
                        .put("SessionID", sessionId).put("LoginTime", "" + System.currentTimeMillis() / 1000));
            }
            case "logout":
                return sessions.remove(session) == null ? reply(1, "unknown session") : reply(0, "success");
            case "HeartBeat":
                return sessions.containsKey(session) ? reply(0, "success") : reply(1, "unknown session");
            case "HeartBeat_Month":
                return sessions.containsKey(session) ? reply(0, "0") : reply(1, "unknown session");
            case "Get3rdconfig": {
                JSONArray cp = new JSONArray(), game = new JSONArray(), c3rd = new JSONArray();
                for (int i = 0; i < PRODUCT_IDS.length; i++) {
                    cp.put(PAY_CP_ID);
                    game.put(PAY_GAME_ID);
                    c3rd.put("C3RD_" + PRODUCT_IDS[i]);
                }
                return reply(0, new JSONObject().put("tvsdkNotify", TV + "notify?game=guandan&from=pay").put("GameName", "掼蛋").put("EnglishName", "Guandan")
                        .put("PName", new JSONArray(PRODUCT_NAMES).toString()).put("PDes", new JSONArray(PRODUCT_NAMES).toString())
                        .put("C3rdP", c3rd.toString()).put("CPKey", cp.toString()).put("GameKey", game.toString())
                        .put("ManySDKP", new JSONArray(PRODUCT_IDS).toString()).put("PMoney", new JSONArray(PRODUCT_MONEY).toString()));
            }
            case "TopupOrder": {
                if (!new JSONArray(PRODUCT_IDS).toString().contains("\"" + p.get("ManySDK_ProductID") + "\"")) {
                    return reply(1, "unknown product");
                }
                Order o = new Order();
                o.gameOrderCode = p.get("Game_OrderCode");
                o.money = Integer.parseInt(p.get("Money"));
                String code = next("MS");
                orders.put(code, o);
                return reply(0, new JSONObject().put("ManySDK_OrderCode", code));
            }
            case "TopupResult":
                return order == null ? reply(1, "unknown order") : reply(0, "success");
            case "TopupResult_Month":
                if (order == null || !order.paid) {
                    return reply(1, "order not paid");
                }
                monthUsers.put(p.get("ManySDK_UserID"), p.get("MonthStatus"));
                return reply(0, "sucess");
            case "GetMonthInfo": {
                String status = monthUsers.get(p.get("ManySDK_UserID"));
                return reply(0, new JSONObject().put("PlayStatus", status == null ? "0" : status)
                        .put("PlayTime", status == null ? "0" : "30").put("EndTime", status == null ? "0" : "20991231"));
            }
            case "GetOrderStatus": {
                JSONArray codes = new JSONArray(p.get("ManySDK_OrderCode"));
                JSONArray status = new JSONArray(), gameCodes = new JSONArray();
                for (int i = 0; i < codes.length(); i++) {
                    Order o = orders.get(codes.getString(i));
                    status.put(o != null && o.paid ? "1" : "0");
                    gameCodes.put(o == null ? "" : o.gameOrderCode);
                }
                return reply(0, new JSONObject().put("OrderPaySatus", status.toString()).put("Game_OrderCode", gameCodes.toString()));
            }
            case "GamePropNotify":
                return order == null ? reply(1, "unknown order") : reply(0, "success");
            case "Getggimg":
                return reply(0, TV + "img/ad.png");
            case "GetEvent":
                return reply(0, new JSONObject().put("Pictures", new JSONArray().put(TV + "img/event1.png").put(TV + "img/event2.png").toString())
                        .put("ShowTimes", new JSONArray().put("1").put("1").toString()));
            case "uti":
            case "uti1_1":
            case "uti_TencentTest":
                return reply(0, md5(name + p.get("data")));
            case "GetUserPassword":
                return sessions.containsValue(p.get("ManySDK_UserID")) ? reply(0, password(p.get("ManySDK_UserID"))) : reply(1, "unknown user");
            case "TopupOrder_BJLT":
                return orders.containsKey(p.get("OrderCode")) ? reply(0, "success") : reply(1, "unknown order");
            case "CheckPassword_BJLT":
                return reply(0, password(p.get("UserCode")).equals(p.get("Password")) ? "success" : "wrong password");
            default:
                return reply(1, "unknown request " + name);
        }
    }

    private static String password(String userId) throws Exception {
        return md5("password" + userId).substring(0, 6);
    }

    private JSONObject pay(String name, Map<String, String> p) throws Exception {
        Order order = orders.get(String.valueOf(p.get("OrderCode")));
        switch (name) {
            case "TopupOrder":
                // a pay order stands on a TV SDK order of the same code and money
                if (order == null || order.money != Integer.parseInt(p.get("price"))) {
                    return reply(1, "no such order");
                }
                order.payOrder = true;
                return reply(0, "success");
            case "getqrcode":
                if (order == null || !order.payOrder) {
                    return reply(1, "unknown order");
                }
                return reply(0, new JSONObject().put("QRImgUrl", PAY + "qr.png?OrderCode=" + p.get("OrderCode")));
            case "GetOrderStatus":
                if (order == null) {
                    return reply(1, "unknown order");
                }
                return reply(0, new JSONObject().put("OrderPaySatus", order.paid ? "1" : "0"));
            default:
                return reply(1, "unknown request " + name);
        }
    }

    /** Placeholder pictures, one solid shape each: an orange ad, a purple and a teal event, a black QR code. */
    private byte[] image(String path, Map<String, String> p) throws IOException {
        BufferedImage img;
        if (path.equals("/tvsdk/img/ad.png")) {
            img = shape(800, 450, new Color(0xF08020), false);
        } else if (path.equals("/tvsdk/img/event1.png")) {
            img = shape(500, 500, new Color(0x8030C0), true);
        } else if (path.equals("/tvsdk/img/event2.png")) {
            img = shape(600, 400, new Color(0x20A0A0), false);
        } else if (path.equals("/paysdk/qr.png") && orders.containsKey(String.valueOf(p.get("OrderCode")))) {
            img = shape(180, 180, Color.BLACK, false);
        } else {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static BufferedImage shape(int w, int h, Color color, boolean oval) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(color);
        if (oval) {
            g.fillOval(0, 0, w, h);
        } else {
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        return img;
    }
}
