/*
 * Callback that reports the bytes read so far against the total content length.
 */
package com.galdetro.ffm.common;

interface ProgressListener {
    void update (long bytesRead, long contentLength);
}
