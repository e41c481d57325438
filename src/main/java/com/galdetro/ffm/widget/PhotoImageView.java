package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;

import com.galdetro.ffm.common.Utils;

/**
 * A thumbnail of a photo document in a card's grid. setImageBitmap keeps the bitmap as a
 * BitmapDrawable (the card recycles it from there). Over the photo it draws the document state
 * icon (top left), the counted quantity (top right) and the comment (a strip at the bottom).
 */
public class PhotoImageView extends AppCompatImageView {
    private String comment;
    private Integer count;
    private Drawable stateIcon;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripPaint = new Paint();
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PhotoImageView(Context context) {
        super(context);

        setScaleType(ScaleType.CENTER_CROP);

        initCommentPaints(textPaint, stripPaint);

        badgePaint.setColor(Color.parseColor("#1565C0"));
    }

    public void setComment(String comment) {
        this.comment = comment;
        invalidate();
    }

    /**
     * Null shows no count.
     */
    public void setCount(Integer count) {
        this.count = count;
        invalidate();
    }

    /**
     * The icon is a copy of the status indicator's shared drawable, so that setting its bounds
     * here does not move the icon in other views.
     */
    public void setState(int state) {
        Drawable icon = StatusIndicator.getStateIcon(state, false);
        stateIcon = icon != null ? icon.getConstantState().newDrawable().mutate() : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int padding = Utils.dpToPx(2);

        if (stateIcon != null) {
            int size = Utils.dpToPx(18);
            stateIcon.setBounds(padding, padding, padding + size, padding + size);
            stateIcon.draw(canvas);
        }

        if (count != null) {
            String text = count.toString();
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            float radius = Math.max(bounds.width(), bounds.height()) / 2f + padding * 2;
            float x = getWidth() - padding - radius;
            float y = padding + radius;

            canvas.drawCircle(x, y, radius, badgePaint);
            canvas.drawText(text, x - bounds.width() / 2f - bounds.left, y + bounds.height() / 2f - bounds.bottom, textPaint);
        }

        drawComment(canvas, comment, textPaint, stripPaint, getWidth(), getHeight());
    }

    static void initCommentPaints(TextPaint textPaint, Paint stripPaint) {
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(Utils.dpToPx(10));

        stripPaint.setColor(Color.argb(140, 0, 0, 0));
    }

    /**
     * A half-transparent strip along the bottom edge with the comment on one line, cut with an
     * ellipsis where it is too long. Nothing is drawn for an empty comment.
     */
    static void drawComment(Canvas canvas, String comment, TextPaint textPaint, Paint stripPaint, int width, int height) {
        if (comment == null || comment.trim().isEmpty()) {
            return;
        }

        int padding = Utils.dpToPx(4);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float stripHeight = metrics.descent - metrics.ascent + padding;

        canvas.drawRect(0, height - stripHeight, width, height, stripPaint);

        CharSequence text = TextUtils.ellipsize(comment.trim(), textPaint, width - padding * 2, TextUtils.TruncateAt.END);
        canvas.drawText(text, 0, text.length(), padding, height - padding / 2f - metrics.descent, textPaint);
    }
}
