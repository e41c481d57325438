package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * The library's rounded image view (its drawable is a RoundedDrawable) that also draws a comment
 * over the bottom of the photo.
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {
    private String comment;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripPaint = new Paint();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        PhotoImageView.initCommentPaints(textPaint, stripPaint);
    }

    /**
     * Null or blank shows no comment.
     */
    public void setComment(String comment) {
        this.comment = comment;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        PhotoImageView.drawComment(canvas, comment, textPaint, stripPaint, getWidth(), getHeight());
    }
}
