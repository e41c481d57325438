// Stand-in for net.gotev:uploadservice 4.x (served by no registry here): runs uploads one at a time
// on a background thread, one attempt plus the retries asked for, and reports each result to the
// app's global observers on the main thread: onSuccess with any answer of the server (code and
// body), onError when no answer came (also after stopUpload), then onCompleted.
package net.gotev.uploadservice;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStackRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.RequestBody;

public final class UploadService {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Map<String, OkHttpStackRequest> running = new ConcurrentHashMap<>();
    // Each observer with the application it was made for: reports go to those of the current one.
    private static final List<Pair<Application, RequestObserverDelegate>> delegates = new CopyOnWriteArrayList<>();

    private UploadService() {
    }

    /** Cancels the running upload with this id, if any. */
    public static void stopUpload(String uploadId) {
        OkHttpStackRequest request = running.remove(uploadId);
        if (request != null)
            request.cancel();
    }

    // Used by GlobalRequestObserver.
    public static void observe(Application application, RequestObserverDelegate delegate) {
        delegates.add(Pair.create(application, delegate));
    }

    // Used by MultipartUploadRequest.startUpload.
    public static void start(String serverUrl, String uploadId, int maxRetries, Headers headers, RequestBody body) {
        OkHttpStackRequest request = UploadServiceConfig.httpStack.newRequest(UploadServiceConfig.context, serverUrl, "POST");
        running.put(uploadId, request);
        executor.execute(() -> {
            ServerResponse response = null;
            Throwable error = new IOException("Upload cancelled: " + uploadId);
            for (int attempt = 0; attempt <= maxRetries && !request.isCancelled(); attempt++) {
                try {
                    response = request.send(headers, body);
                    error = null;
                    break;
                } catch (IOException e) {
                    error = e;
                }
            }
            running.remove(uploadId, request);
            report(new UploadInfo(uploadId), response, error);
        });
    }

    private static void report(UploadInfo info, ServerResponse response, Throwable error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Pair<Application, RequestObserverDelegate> observer : delegates) {
                if (observer.first != UploadServiceConfig.context)
                    continue;
                RequestObserverDelegate delegate = observer.second;
                if (response != null)
                    delegate.onSuccess(UploadServiceConfig.context, info, response);
                else
                    delegate.onError(UploadServiceConfig.context, info, error);
                delegate.onCompleted(UploadServiceConfig.context, info);
            }
        });
    }
}
