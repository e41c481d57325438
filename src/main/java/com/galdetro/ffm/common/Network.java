/*
 * Turns OkHttp responses into either a success callback or an error delivered on the UI thread.
 * Callback.onResponse runs checkResponse first. checkResponse throws InvalidResponseCode for 404,
 * 402, 500 and other non-success codes, and returns false for 304 and 204, so only a true result
 * reaches onSuccess. wrapJsonResponse lets JSON parsing code report a malformed body as the same
 * exception type with code 415.
 */
package com.galdetro.ffm.common;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.MalformedJsonException;
import com.galdetro.ffm.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class Network {
    public static class InvalidResponseCode extends IOException {
        private int code;
        public InvalidResponseCode(int code){
            this.code = code;
        }

        public InvalidResponseCode(int code, String message){
            super(message);
            this.code = code;
        }

        /**
         * Only 404 and 402 map to string resources. Other codes return the message given at
         * construction, which is null when the one-argument constructor was used.
         */
        public String getLocalizedMessage(Context context) {
            if (code == 404) return context.getString(R.string.MTK_Network_404);
            if (code == 402) return context.getString(R.string.MTK_Network_402);
            return super.getMessage();
        }

        public int getCode() {
            return code;
        }
    }
    public static abstract class Callback implements okhttp3.Callback {
        private Activity activity;
        public Callback(Activity activity) {
            this.activity = activity;
        }
        public void runOnUiThread(Runnable task) {
            activity.runOnUiThread(task);
        }
        public abstract void onError(Exception e);
        public abstract void onSuccess(Response response) throws Exception;
        @Override
        public void onFailure(Call call, IOException e) {
            activity.runOnUiThread(()->onError(e));
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // For 304 and 204 the response is closed and neither onSuccess nor onError runs, so
            // the caller gets no callback at all.
            try {
                boolean ok;
                try {
                    ok = checkResponse(response);
                } catch (Exception ex) {
                    response.close();
                    throw ex;
                }
                if (ok) onSuccess(response);
                else response.close();
            } catch (Exception ex) {
                // Errors from checkResponse and from onSuccess both reach onError on the
                // activity's UI thread.
                activity.runOnUiThread(()->onError(ex));
            }
        }
    }

    public interface HandleRequest {
        boolean handle() throws Exception;
    }

    public static boolean wrapJsonResponse(InputStream inputStream, HandleRequest request) throws Exception {
        try {
            return request.handle();
        } catch (Exception e) {
            if (e instanceof MalformedJsonException || e instanceof JsonParseException) {
                String content = e.getMessage();
                // reset rewinds to the stream's last mark so the raw body can be read back. If no
                // mark was set, reset throws; that is caught here and leaves the parser's message
                // as the content.
                if (inputStream instanceof BufferedInputStream) {
                    try {
                        inputStream.reset();
                        content = IOUtils.toString(inputStream, "UTF-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                throw new Network.InvalidResponseCode(415, content);
            } else throw e;
        }
    }

    public static boolean checkResponse(Response response) throws IOException {
        int code = response.code();
        if (code==404 || code == 402) throw new InvalidResponseCode(code);
        // 404 and 402 are tested before this line. 304 must return here because OkHttp's
        // isSuccessful covers only 200 to 299, so a 304 would otherwise throw below.
        if (code==304 || code==204) return false;

        if (code == 500) {
            String json = response.body().string();
            String message = null;
            try {
                // Any failure, such as a non-JSON body or a missing message key, falls back to the
                // raw body. For example, {"message":"Out of stock"} yields Out of stock.
                message = JsonParser.parseString(json).getAsJsonObject().get("message").getAsString();
            } catch (Exception e) {
                //ignore
            }
            throw new InvalidResponseCode(code, message != null ? message : json);
        }

        if (!response.isSuccessful()) throw new InvalidResponseCode(code, response.body().string());
        return true;
    }
}
