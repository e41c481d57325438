// Stand-in for net.gotev:uploadservice-okhttp 4.x (served by no registry here): one HTTP request of
// an upload, sent through the app's OkHttpClient.
package net.gotev.uploadservice.okhttp;

import android.content.Context;

import net.gotev.uploadservice.network.ServerResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one request through the given OkHttpClient and returns its code and whole body. A cancel
 * before send cancels the call as soon as it is made; one during send cancels the running call.
 */
public class OkHttpStackRequest {
    private final OkHttpClient client;
    private final String serverUrl;
    private final String httpMethod;
    private volatile Call call;
    private volatile boolean cancelled;

    public OkHttpStackRequest(Context context, OkHttpClient client, String serverUrl, String httpMethod) {
        this.client = client;
        this.serverUrl = serverUrl;
        this.httpMethod = httpMethod;
    }

    public ServerResponse send(Headers headers, RequestBody body) throws IOException {
        call = client.newCall(new Request.Builder().url(serverUrl).headers(headers).method(httpMethod, body).build());
        if (cancelled)
            call.cancel();
        try (Response response = call.execute()) {
            return new ServerResponse(response.code(), response.body().bytes());
        }
    }

    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null)
            current.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
