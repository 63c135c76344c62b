package com.drarador.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the app's preferences, so it is stable per install.
 */
public class DeviceUUID {
	public static String ID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
		String id = preferences.getString("uuid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned.
			preferences.edit().putString("uuid", id).commit();
		}
		return id;
	}
}
