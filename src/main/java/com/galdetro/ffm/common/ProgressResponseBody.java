/*
 * Wraps an OkHttp response body so that reading it reports progress; the type and length pass
 * straight through. source() builds one buffered source over a forwarding source that adds each
 * chunk's size to a running count and gives the listener that count and the wrapped body's length.
 */
package com.galdetro.ffm.common;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports the bytes read against its content length (-1 when unknown).
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final ProgressListener listener;
    /**
     * Built on the first source() call and reused, so every read shares one count.
     */
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                private long total = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // At end of stream (-1) no update is made.
                    if (read != -1) {
                        total += read;
                        listener.update(total, body.contentLength());
                    }
                    return read;
                }
            });
        }
        return source;
    }
}
