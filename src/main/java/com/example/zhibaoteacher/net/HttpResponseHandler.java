package com.example.zhibaoteacher.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Request;

/**
 * Receives the result of an HttpClient call, on OkHttp's thread. Callers override both methods.
 */
public class HttpResponseHandler {
    public void onSuccess(String result) {
    }

    public void onFailure(Request request, IOException e) {
        Log.e("HttpClient", request.url() + " failed: " + e);
    }
}
