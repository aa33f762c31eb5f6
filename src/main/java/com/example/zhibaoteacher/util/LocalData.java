package com.example.zhibaoteacher.util;

import android.content.Context;

/**
 * Small values kept across starts (the signed-in user's IDs, flags such as need_refesh), in the
 * app's SharedPreferences. A key that was never saved reads as "".
 */
public class LocalData {
    private static final String PREFS = "LocalData";

    public String GetStringData(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public void SaveData(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
