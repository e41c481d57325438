package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer toggle's arrow with a small red badge in its top right corner. The badge shows its
 * text (the unread notification count) while enabled; setEnabled(false) hides it.
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
    // Badge size relative to the arrow's bounds.
    private static final float SIZE_FACTOR = .4f;
    private static final float HALF_SIZE_FACTOR = SIZE_FACTOR / 2;

    private final Paint backgroundPaint;
    private final Paint textPaint;
    private String text;
    private boolean enabled = true;

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.RED);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!enabled) {
            return;
        }

        Rect bounds = getBounds();
        float x = (1 - HALF_SIZE_FACTOR) * bounds.width() + bounds.left;
        float y = HALF_SIZE_FACTOR * bounds.height() + bounds.top;
        float radius = HALF_SIZE_FACTOR * bounds.width();

        canvas.drawCircle(x, y, radius, backgroundPaint);

        if (text == null || text.length() == 0) {
            return;
        }

        // Text longer than two characters gets a smaller size so that it fits the circle.
        textPaint.setTextSize(radius * (text.length() > 2 ? 1f : 1.4f));
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, x, y + textBounds.height() / 2f, textPaint);
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            invalidateSelf();
        }
    }

    public void setText(String text) {
        if (text == null ? this.text != null : !text.equals(this.text)) {
            this.text = text;
            invalidateSelf();
        }
    }
}
