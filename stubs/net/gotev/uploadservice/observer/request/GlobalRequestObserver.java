// Stand-in for net.gotev:uploadservice 4.x (served by no registry here): an observer of every
// upload for the whole life of the app.
package net.gotev.uploadservice.observer.request;

import android.app.Application;

import net.gotev.uploadservice.UploadService;

public class GlobalRequestObserver {
    public GlobalRequestObserver(Application context, RequestObserverDelegate delegate) {
        UploadService.observe(context, delegate);
    }
}
