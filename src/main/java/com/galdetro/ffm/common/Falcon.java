package com.galdetro.ffm.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Screenshots of a screen, for the user-action recorder.
 */
public class Falcon {
    /**
     * Draws the activity's window decor view into a new bitmap of its size.
     */
    public static Bitmap takeScreenshotBitmap(Activity activity) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
