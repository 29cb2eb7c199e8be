package com.tordedex.tv.sdk.utils;

import android.app.Activity;

import java.io.IOException;
import java.util.Properties;

public class Utils {
    public static Properties getNetConfigProperties(Activity activity) {
        Properties appProperties = new Properties();
        try {
            // A missing or unreadable file is only logged; the result is then an empty Properties
            // object, never null.
            appProperties.load(activity.getAssets().open("tordedexTvsdk/ixteVik.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return appProperties;
    }
}
