// Stand-in for net.gotev:uploadservice 4.x (served by no registry here): a multipart/form-data POST
// of files, handed to UploadService, which sends it through the configured HTTP stack.
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;

import net.gotev.uploadservice.UploadService;

import java.io.File;
import java.net.URLConnection;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds a multipart form body and headers, then passes them with the URL, upload ID and retry
 * count to UploadService.start. The returned ID is a random UUID unless setUploadID replaced it.
 */
public class MultipartUploadRequest {
    private final String serverUrl;
    private final Headers.Builder headers = new Headers.Builder();
    private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
    private String uploadId = UUID.randomUUID().toString();
    private int maxRetries;

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setUploadID(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName, String fileName) {
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        MediaType mediaType = MediaType.parse(contentType != null ? contentType : "application/octet-stream");
        body.addFormDataPart(parameterName, fileName, RequestBody.create(new File(filePath), mediaType));
        return this;
    }

    public String startUpload() {
        UploadService.start(serverUrl, uploadId, maxRetries, headers.build(), body.build());
        return uploadId;
    }
}
