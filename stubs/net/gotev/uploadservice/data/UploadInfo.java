// Stand-in for net.gotev:uploadservice 4.x (served by no registry here): which upload a report is
// about.
package net.gotev.uploadservice.data;

public class UploadInfo {
    private final String uploadId;

    public UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
