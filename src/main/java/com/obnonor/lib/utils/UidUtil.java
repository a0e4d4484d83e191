package com.obnonor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps one random UUID per installation, stored in the app's preferences.
 */
public class UidUtil {
	private static final String PREFS_NAME = "uid_util";
	private static final String KEY_DEVICE_UUID = "device_uuid";

	private static UUID sDeviceUuid;

	public static synchronized void setup(Context context) {
		if (sDeviceUuid != null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_DEVICE_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_UUID, uuid).commit();
		}
		sDeviceUuid = UUID.fromString(uuid);
	}

	public static synchronized UUID getDeviceUuid() {
		return sDeviceUuid;
	}
}
