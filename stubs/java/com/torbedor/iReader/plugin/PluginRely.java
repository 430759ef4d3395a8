package com.torbedor.iReader.plugin;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.torbedor.iReader.dict.TranslateWordListener;

/**
 * Stand-in for the e-reader host's plug-in API (the host app can't be had here): only the
 * members the plug-in calls.
 */
public class PluginRely {

	/** What the host calls on a dictionary plug-in. */
	public interface IDict {
		String translateSupportBy();

		String generateBaikeSearchUrl(String seacchWord);

		void initDict(Context context, String path);

		void translateWord(String word, TranslateWordListener listener);
	}

	/** -1 when this machine has no connection, else the connection's type. */
	public static int getNetType() {
		ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null || !info.isConnected() ? -1 : info.getType();
	}

	/** The host's API version; the system property host.api.version stands for another host. */
	public static int getAPIVersion() {
		return Integer.getInteger("host.api.version", 7210000);
	}

	public static Context getAppContext() {
		return ActivityThread.currentApplication();
	}

	/** The host queues the event for its statistics; here it is shown in the log. */
	public static void showEventNoRealtime(String event) {
		Log.i("PluginRely", "event " + event);
	}
}
