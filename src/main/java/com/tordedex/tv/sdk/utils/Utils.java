/*
 * Loads a properties file from the app's assets into a new Properties; the stream is closed even
 * when parsing fails, and on an I/O error the trace is printed and whatever was loaded, possibly
 * nothing, is returned.
 */
package com.tordedex.tv.sdk.utils;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utils {
    public static Properties getNetConfigProperties(Activity activity) {
        Properties appProperties = new Properties();
        try {
            InputStream in = activity.getAssets().open("tordedexTvsdk/ixteVik.properties");
            try {
                appProperties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return appProperties;
    }
}
