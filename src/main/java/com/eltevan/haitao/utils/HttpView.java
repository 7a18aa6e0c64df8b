/*
 * Builds the full request URL once, in the constructor, and fetches it on a new background thread
 * on each getHttp call. Results come back only as Handler messages: what with the answer's data as
 * text when code is 0, 888 with the server's msg for any other code, and an empty 404 for a
 * non-200 status, an I/O failure or a body that is not the expected JSON. The caller's Handler
 * therefore runs the outcome on its own looper, not on the fetch thread.
 */
package com.eltevan.haitao.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.eltevan.haitao.R;
import com.eltevan.haitao.view.LocalStorage;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** GET of base_url + path + params to the app's server; the answer's data goes to the handler as message what. */
public class HttpView {

    private final Handler handler;
    private final String url;
    private final int what;

    /**
     * Names and values go into the query as they are, without URL encoding. The query is appended
     * straight after path with no separator, so path must already end in "?" or "&"; for example,
     * path "user/get_info?" with stored token t gives base_url + "user/get_info?token=t".
     */
    public HttpView(Context context, Handler handler, String path, ArrayList<NameValuePair> params, int what) {
        this.handler = handler;
        this.what = what;
        ArrayList<String> query = new ArrayList<>();
        for (NameValuePair param : params) {
            query.add(param.getName() + "=" + param.getValue());
        }
        // Read at construction, so a token stored later is not picked up by this instance;
        // LocalStorage.init must already have run.
        String token = (String) LocalStorage.get("phone_token");
        if (token != null && !"".equals(token)) {
            query.add("token=" + token);
        }
        this.url = context.getString(R.string.base_url) + path + TextUtils.join("&", query);
    }

    public void getHttp() {
        // Each call starts its own thread, so calling twice sends two requests and can deliver two
        // messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 gives the same empty 404 message as a network
                    // error, so the handler cannot tell the two apart.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        handler.sendEmptyMessage(404);
                        return;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    // All bytes are collected before decoding, so a UTF-8 character split across
                    // two reads is still decoded correctly.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    JSONObject answer = new JSONObject(body.toString("UTF-8"));
                    // A missing "code" throws JSONException and ends as 404. String.valueOf passes
                    // an object, array or number as JSON text; for example,
                    // {"code":0,"data":{"tel":"1"}} sends what with "{\"tel\":\"1\"}".
                    if (answer.getInt("code") == 0) {
                        handler.obtainMessage(what, String.valueOf(answer.get("data"))).sendToTarget();
                    } else {
                        // A non-zero code with no "msg" throws here and is reported as 404
                        // instead.
                        handler.obtainMessage(888, answer.getString("msg")).sendToTarget();
                    }
                } catch (IOException | JSONException e) {
                    handler.sendEmptyMessage(404);
                }
            }
        }).start();
    }
}
