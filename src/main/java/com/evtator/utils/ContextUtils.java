/*
 * Answers device questions from Android system services: whether and how the network is connected,
 * whether external storage is mounted, the app's version code, a device id string and the network
 * type name. It also launches the package installer for an APK URI. Every method is static and
 * reads state afresh on each call.
 */
package com.evtator.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class ContextUtils {

	/**
	 * Checks only that an active network is connected; no server is contacted.
	 */
	public static boolean isServerReachable(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork
				.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork
				.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isSdcardAvaiable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static int getVersionCode(Context context) {
		int code = 1;
		try {

			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			code = info.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to 1 when the package manager cannot find this package.
			code = 1;
		}
		return code;
	}

	/**
	 * Returns ANDROID_ID followed by the telephony device id. When that id is null, empty or all
	 * zeros, the Wi-Fi MAC without colons is appended instead, and when no MAC is available
	 * either, nothing is appended.
	 */
	public static String getUdid(Context cxt) {

		String androidId = Settings.Secure.getString(cxt.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String tmDevice = "";
		String tmMac = null;
		String udid = null;
		TelephonyManager tm = (TelephonyManager) cxt
				.getSystemService(Context.TELEPHONY_SERVICE);

		tmDevice = tm.getDeviceId();

		if (tmDevice == null || tmDevice.equals("") || isZero(tmDevice)) {
			WifiManager wifi = (WifiManager) cxt
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wifi == null ? null : wifi.getConnectionInfo());
			if (info != null) {

				tmMac = info.getMacAddress();
				if (tmMac != null)
					tmMac = tmMac.replace(":", "");
			}
			if (tmMac == null || tmMac.equals("")) {
				udid = "";
			} else {
				udid = tmMac;
			}
		} else {
			udid = tmDevice;
		}

		if (udid == null) {
			udid = "";
		}

		return androidId + udid;

	}

	/**
	 * True when every character is '0'. An empty string also gives true, but getUdid rejects empty
	 * ids before calling it.
	 */
	private static boolean isZero(String Id) {
		for (int i = 0; i < Id.length(); i++) {
			if (Id.charAt(i) != '0') {
				return false;
			}
		}
		return true;
	}

	public static void installPackage(Context context, Uri packageURI) {
		// This is the Intent to install a file

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the installer start from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(packageURI,
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 获取网络类型
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
			String netType = "";
			if (networkinfo != null) {
				netType = networkinfo.getTypeName();
			}
			// Mobile networks report the subtype name instead, such as LTE, rather than the type
			// name. No active network gives an empty string, and any exception gives "Unknown".
			if (networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				netType = networkinfo.getSubtypeName();
			}
			return netType;
		} catch (Exception e) {
			e.printStackTrace();
			return "Unknown";
		}
	}
}
