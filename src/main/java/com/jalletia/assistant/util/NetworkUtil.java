package com.jalletia.assistant.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkUtil {

	/**
	 * The phone's Wi-Fi IPv4 address as dotted text; WifiInfo keeps it with the first byte lowest.
	 */
	public static String getIp(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		int ip = manager.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF)
				+ "." + (ip >> 24 & 0xFF);
	}
}
