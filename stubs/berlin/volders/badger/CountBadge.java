// Stand-in for berlin.volders:badger (served by no registry here): a badge drawn over an icon that
// shows a count or a short text in white on a red shape. A count of 0 or an empty text hides it.
package berlin.volders.badger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class CountBadge extends Drawable {
    private final BadgeShape shape;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public static class Factory {
        private final BadgeShape shape;

        public Factory(Context context, BadgeShape shape) {
            this.shape = shape;
        }

        CountBadge createBadge() {
            return new CountBadge(shape);
        }
    }

    CountBadge(BadgeShape shape) {
        this.shape = shape;
        shapePaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(int count) {
        setText(count > 0 ? String.valueOf(count) : "");
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (text.isEmpty())
            return;
        Rect rect = shape.draw(canvas, getBounds(), shapePaint, getLayoutDirection());
        textPaint.setTextSize(rect.height() * (text.length() > 2 ? 0.45f : 0.65f));
        canvas.drawText(text, rect.exactCenterX(), rect.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
