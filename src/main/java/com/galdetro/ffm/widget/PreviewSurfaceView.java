package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.galdetro.ffm.PhotoActivity;
import com.galdetro.ffm.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview surface. A tap asks the screen to focus and meter on the tapped spot, and the
 * barcodes found in the preview are outlined over it in their colours.
 */
public class PreviewSurfaceView extends SurfaceView {
    // Half sizes of the focus and metering areas, in the camera's -1000..1000 area space.
    private static final int FOCUS_HALF_SIZE = 100;
    private static final int METERING_HALF_SIZE = 150;

    /**
     * View to camera area transform. The screen sets it (the inverse of its area to view matrix)
     * each time the preview starts; until then it is the identity.
     */
    public Matrix matrix = new Matrix();

    private PhotoActivity listener;
    private List<Pair<RectF, Integer>> barcodes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.dpToPx(2));

        // A SurfaceView skips onDraw by default; the barcode boxes are drawn there.
        setWillNotDraw(false);
    }

    public void setListener(PhotoActivity listener) {
        this.listener = listener;
    }

    /**
     * Boxes in view pixels, each with its colour. An empty list clears the overlay. May be called
     * off the UI thread.
     */
    public void setBarcodes(List<Pair<RectF, Integer>> barcodes) {
        this.barcodes = barcodes;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Pair<RectF, Integer> barcode : barcodes) {
            paint.setColor(barcode.second);
            canvas.drawRect(barcode.first, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The tapped point in camera area coordinates; both areas are centred on it.
            float[] point = {event.getX(), event.getY()};
            matrix.mapPoints(point);

            listener.doTouchFocus(area(point, FOCUS_HALF_SIZE), area(point, METERING_HALF_SIZE));

            performClick();
        }

        // The down event is taken so that the up event that focuses arrives here.
        return true;
    }

    /**
     * A square around the point, moved inside -1000..1000 where it would cross an edge, since the
     * camera rejects areas outside that range.
     */
    private static Rect area(float[] point, int halfSize) {
        int x = clamp(Math.round(point[0]), -1000 + halfSize, 1000 - halfSize);
        int y = clamp(Math.round(point[1]), -1000 + halfSize, 1000 - halfSize);

        return new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
