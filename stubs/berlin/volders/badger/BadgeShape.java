// Stand-in for berlin.volders:badger (served by no registry here): where a badge sits on an icon
// and how it is drawn. circle: a circle whose diameter is scale times the icon's smaller side, in
// the corner the gravity names.
package berlin.volders.badger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

public class BadgeShape {
    private final float scale;
    private final int gravity;

    private BadgeShape(float scale, int gravity) {
        this.scale = scale;
        this.gravity = gravity;
    }

    public static BadgeShape circle(float scale, int gravity) {
        return new BadgeShape(scale, gravity);
    }

    /** Draws the circle inside bounds and returns the rectangle it takes. */
    Rect draw(Canvas canvas, Rect bounds, Paint paint, int layoutDirection) {
        int size = Math.round(Math.min(bounds.width(), bounds.height()) * scale);
        Rect rect = new Rect();
        Gravity.apply(gravity, size, size, bounds, rect, layoutDirection);
        canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), size / 2f, paint);
        return rect;
    }
}
