package com.example.zhibaoteacher.util;

import com.google.gson.Gson;

public class JSONUtils {
    private static final Gson gson = new Gson();

    /**
     * The object as compact JSON text. Callers pass 0 for type; no other value is in use.
     */
    public static String toJson(Object object, int type) {
        return gson.toJson(object);
    }
}
