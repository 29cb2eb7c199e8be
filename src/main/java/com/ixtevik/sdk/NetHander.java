/*
 * Builds signed GET requests to a payment server for three operations: placing a top-up order,
 * fetching a QR image URL and querying whether an order is paid. Each public request method clears
 * the shared sign field, adds parameters through put (which appends each value to sign in call
 * order), appends key, hashes the result with md5s and adds it as the sign parameter. doSend then
 * starts a worker thread on this same object, whose run calls doSend_ and publishes the body into
 * the static receiveString, which the caller polls. Replies are JSON in which a Result of 0 means
 * success and Description holds the payload.
 */
package com.ixtevik.sdk;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields sign, sendUrl and sendNum are reused by every request on an instance, so calls on one
 * instance must not overlap; receiveString and sender are static and shared by all instances.
 */
class NetHander implements Runnable { // 请求服务器
    public NetHander() {
    }

    public String serverUrl = "https://pay.example/paysdk/sdk/";
    /**
     * Appended after all parameter values before hashing, so it must match the value the server
     * uses to check the signature.
     */
    public String key = "YOUR_SIGN_KEY";

    /**
     * Holds the parameter values joined with no names or separators, then the key; for example
     * OrderCode "A1" gives "A1" plus key, and md5s of that becomes the sign parameter.
     */
    String sign = "";

    /**
     * Volatile because the worker thread writes it while doSend's loop reads it; it also keeps the
     * last raw reply after a request ends.
     */
    public static volatile String receiveString = "";

    /**
     * Returns true only when Result is 0 and OrderPaySatus in the nested Description is "1"; a
     * timeout leaves an empty string, which fails JSON parsing and yields false.
     */
    public boolean getOrderResult(String orderCode) {
        sign = "";
        String url = serverUrl + "GetOrderStatus.ashx";
        url = put(url, "OrderCode", orderCode, false);
        sign += key;
        sign = md5s(sign);
        url += "&sign=" + sign;
        System.out.println("getOrderResult url:" + url);
        String str = doSend(url);
        System.out.println("getOrderResult str:" + str);
        receiveString = str;
        try {
            JSONObject receiveJson = new JSONObject(str);
            if (receiveJson.getInt("Result") == 0) {
                // Description is itself a JSON string, so it is parsed a second time.
                JSONObject res = new JSONObject(receiveJson.getString("Description"));
                return res.getString("OrderPaySatus").equals("1");
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return false;
    }

    /**
     * The put calls run in case-insensitive alphabetical order of parameter name, and the
     * signature follows that order, so reordering them changes the sign value. Returns true only
     * when Result is 0 and Description equals "success".
     */
    public boolean toupOrder(String orderCode, String bossId, int price, String gameNotifyUrl,
            String gameCpId, String gameId, String gameUserId, String extend) {
        sign = "";
        String url = serverUrl + "TopupOrder.ashx";
        url = put(url, "BossID", bossId, false);
        url = put(url, "Game_cpID", gameCpId, false);
        url = put(url, "Game_Extend", extend, false);
        url = put(url, "Game_GameID", gameId, false);
        url = put(url, "game_notify_url", gameNotifyUrl, false);
        url = put(url, "Game_UserID", gameUserId, false);
        url = put(url, "OrderCode", orderCode, false);
        // Sent as a decimal string, for example 600 becomes "600".
        url = put(url, "price", price + "", false);
        sign += key;
        sign = md5s(sign);
        url += "&sign=" + sign;
        System.out.println("url:" + url);
        String str = doSend(url);
        System.out.println("str:" + str);
        receiveString = str;
        try {
            JSONObject receiveJson = new JSONObject(str);
            if (receiveJson.getInt("Result") == 0) {
                String re = receiveJson.getString("Description");
                return re.equals("success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Returns the QRImgUrl field from the nested Description, or an empty string on timeout, a
     * non-zero Result or a parse error.
     */
    public String getTwoDimensionCode(String orderCode, int price, String bossID, String body,
            String PayWay, String sku_name) { // 拿到二维码图片的url地址
        sign = "";
        String url = serverUrl + "getqrcode.ashx";
        url = put(url, "BossID", bossID, false);
        url = put(url, "OrderCode", orderCode, false);
        url = put(url, "PayWay", PayWay, false);
        // With isCode true both the URL and the signature carry the pipe-encoded form, so "ab" is
        // signed and sent as "|97||98|".
        url = put(url, "sku_name", sku_name, true);
        sign += key;
        sign = md5s(sign);
        url += "&sign=" + sign;
        System.out.println("getTwoDimensionCode url:" + url);
        String str = doSend(url);
        System.out.println("getTwoDimensionCode str:" + str);
        receiveString = str;
        try {
            JSONObject receiveJson = new JSONObject(str);
            if (receiveJson.getInt("Result") == 0) {
                JSONObject res = new JSONObject(receiveJson.getString("Description"));
                return res.getString("QRImgUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses "?" for the first parameter and "&" for later ones; sign receives the value before
     * Uri.encode percent-escaping, so the signature covers the unescaped text and never the
     * parameter name.
     */
    private String put(String url, String key, String value, boolean isCode) {
        if (url.indexOf("?") == -1) {
            sign += isCode ? encode(value) : value;
            return url + "?" + key + "=" + Uri.encode(isCode ? encode(value) : value);
        } else {
            sign += isCode ? encode(value) : value;
            return url + "&" + key + "=" + Uri.encode(isCode ? encode(value) : value);
        }
    }

    /**
     * Hands the URL to run, since Runnable.run takes no arguments.
     */
    public String sendUrl = "";

    public void run() {
        String str = doSend_(sendUrl);
        // Uses the same monitor as doSend, so checking sender and writing the result cannot
        // interleave with a newer request registering itself.
        synchronized (NetHander.class) {
            // 已超时的请求不能覆盖之后请求的结果
            if (sender == Thread.currentThread()) {
                receiveString = str;
            }
        }
    }

    /**
     * Counts attempts for the current URL: doSend resets it and each doSend_ call adds one.
     */
    private int sendNum = 0;
    /**
     * The most recently started worker across all instances, read and written only under the class
     * lock.
     */
    private static Thread sender;

    /**
     * Clears receiveString and registers the worker under the lock before starting it, so the
     * reset cannot erase that worker's result. Returns an empty string on timeout; the worker is
     * not stopped and keeps running.
     */
    private String doSend(String url) {
        Thread worker = new Thread(this);
        synchronized (NetHander.class) {
            receiveString = "";
            sender = worker;
        }
        int i = 0;
        sendNum = 0;
        sendUrl = url;
        worker.start();
        // 最多等待约10秒
        while (receiveString.equals("") && i < 200) {
            i++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return receiveString;

    }

    /**
     * Reads a length-prefixed body: four little-endian size bytes, then exactly that many bytes. A
     * non-200 status, a short body or an exception gives an empty result, which triggers another
     * attempt.
     */
    private String doSend_(String url) {
        HttpURLConnection conn = null;
        InputStream dis = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String string = "";
        sendNum++;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                int c = 0;
                string = "no null";
                dis = conn.getInputStream();
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] size = new byte[4];// 前4个字节储存数据大小
                    // readFully throws EOFException on fewer than four bytes, and the inner catch
                    // turns that into an empty result.
                    new DataInputStream(dis).readFully(size);
                    // A size with the top bit set is negative, so the loop runs zero times and the
                    // empty body leads to a retry.
                    int datasize = getInt(size);
                    for (int i = 0; i < datasize; i++) {

                        c = dis.read();
                        if (c < 0) {
                            throw new EOFException();
                        }
                        byteArrayOutputStream.write(c);
                    }
                    try {
                        byte[] bs = byteArrayOutputStream.toByteArray();
                        // Decodes with the platform default charset.
                        string = new String(bs);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    string = "";
                }
            } else {
                string = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // 失败时最多重试5次
        if ((string == null || string.equals("")) && sendNum < 5)
            return doSend_(url);
        // Reached with a non-empty result or after the fifth attempt, since sendNum starts at zero
        // from doSend; four empty replies followed by a fifth empty one give up with an empty
        // string.
        return string;
    }

    /**
     * Little-endian: {0x2C, 0x01, 0, 0} gives 44 + (1 << 8) = 300; a null array gives -1.
     */
    private int getInt(byte[] size) {
        if (size == null) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < size.length; i++) {
            sum += (size[i] & 0xff) << i * 8;
        }
        return sum;
    }

    /**
     * Reverses encode: digits between a pair of pipes become one char and other chars are copied,
     * so "|72||105|" gives "Hi". A bad number stops decoding and returns what was decoded so far;
     * trailing digits with no closing pipe are dropped.
     */
    private String deCode(String str) {
        char[] mc = str.toCharArray();
        String out = "";
        boolean inNumger = false;
        String num = "";
        try {
            for (int i = 0; i < mc.length; i++) {
                if (inNumger) {
                    if (mc[i] == '|') {
                        char ch = (char) Integer.parseInt(num);
                        out += ch;
                        inNumger = false;
                        num = "";
                    } else {
                        num += mc[i];
                    }
                } else {
                    if (mc[i] == '|') {
                        inNumger = true;
                        num = "";
                    } else {
                        out += mc[i];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("decoding excption");
        }
        return out;
    }

    /**
     * Writes each UTF-16 char as its decimal code between pipes, so "Hi" becomes "|72||105|" and
     * an empty string stays empty.
     */
    private String encode(String str) {
        String out = "";
        char[] mc = str.toCharArray();
        int[] mcint = new int[mc.length];
        for (int i = 0; i < mc.length; i++) {
            mcint[i] = mc[i];
            out += "|" + mcint[i] + "|";
        }
        return out;
    }

    /**
     * Produces 32 uppercase hex digits from the default-charset bytes, the form used for request
     * signatures; it returns an empty string if MD5 is unavailable.
     */
    public static String md5s(String str) {
        MessageDigest messageDigest = null;
        String result = "";

        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(str.getBytes());

            byte[] byteArray = messageDigest.digest();

            StringBuffer md5StrBuff = new StringBuffer("");

            for (int i = 0; i < byteArray.length; i++) {
                int value = byteArray[i];
                // Maps the signed byte to 0..255 and pads to two digits: -1 becomes "ff" and 10
                // becomes "0a".
                if (value < 0) {
                    value += 256;
                }
                if (value < 16) {
                    md5StrBuff.append("0");
                }
                md5StrBuff.append(Integer.toHexString(value));
            }

            result = md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result.toUpperCase();
    }

    /**
     * Same digest as md5s but left in lowercase hex.
     */
    public static String md5S(String str) {
        String ret = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(str.getBytes());

            byte[] byteArray = messageDigest.digest();

            StringBuffer md5StrBuff = new StringBuffer("");
            for (int i = 0; i < byteArray.length; i++) {
                int value = byteArray[i];
                if (value < 0) {
                    value += 256;
                }
                if (value < 16) {
                    md5StrBuff.append("0");
                }
                md5StrBuff.append(Integer.toHexString(value));
            }
            return md5StrBuff.toString();
        } catch (NoSuchAlgorithmException e) {
            ret = "";
            e.printStackTrace();
        }
        return ret;
    }

}
