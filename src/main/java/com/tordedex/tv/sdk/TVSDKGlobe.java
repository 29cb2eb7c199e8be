/*
 * Static entry points that pass the control mode and prop-notification settings on to NetHander
 * and return the SDK version string; openManager and onNewIntent do nothing.
 */
package com.tordedex.tv.sdk;

import android.content.Intent;

import com.tordedex.tv.sdk.utils.NetHander;

// TVSDKGlobe放了一些对外的公共静态方法：
// setControlMode  gamePropNotify openManager onNewIntent getTvsdkVersion
public class TVSDKGlobe
{
	public static String version = "1.1";

	public static void setControlMode(boolean controlMode)
	{
		NetHander.setControlMode(controlMode);
	}

	public static boolean gamePropNotify(boolean notify)
	{
	    // Converts the flag to 1 or 0. It needs NetHander.netHander, which TVSDKClient.init
	    // creates.
	    return NetHander.netHander.gamePropNotify(notify? 1 : 0);
	}

	public static void openManager()
	{

	}

	public static void onNewIntent(Intent intent)
	{

	}

	public static String getTvsdkVersion()
	{
	    return version;
	}
}
