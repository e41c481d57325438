// Stand-in for the recognition app's content provider, the other half of SceneActivity (which plays
// that app's screen): it shares the scene SceneActivity wrote, content://test.recognition.provider/
// scene/<id>, and its report, .../report/<id>. Both are the scene's scene.json, which holds the report.
package recognition;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galdetro.ffm.common.Storage;

import java.io.File;
import java.io.FileNotFoundException;

public class SceneProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File scene = new File(Storage.getTempFile("scene/" + uri.getLastPathSegment()), "scene.json");
        return ParcelFileDescriptor.open(scene, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "application/json";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
