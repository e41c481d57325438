/*
 * Both methods accept their arguments and do nothing, so calling them has no effect.
 */
package com.galdetro.ffm.common;

import android.content.Context;

import okhttp3.OkHttpClient;

public class FlipperInit {

    public static void init(Context context, Account account) {
    }

    public static void addNetworkInterceptor(OkHttpClient.Builder builder) {
    }
}
