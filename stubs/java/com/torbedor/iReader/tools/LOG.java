package com.torbedor.iReader.tools;

import android.util.Log;

/**
 * Stand-in for the host's logger (the host app can't be had here).
 */
public class LOG {
	public static void D(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void E(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
