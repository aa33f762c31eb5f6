package com.example.zhibaoteacher.net;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Posts params as one JSON object; a JSONArray value goes out as an array. The reply's body
     * text goes to handler.onSuccess, a call that fails to handler.onFailure.
     */
    public static void post(Context context, String url, Map<String, Object> params, final HttpResponseHandler handler) {
        RequestBody body = RequestBody.create(new JSONObject(params).toString(), JSON);
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.onFailure(call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.onSuccess(response.body().string());
            }
        });
    }
}
