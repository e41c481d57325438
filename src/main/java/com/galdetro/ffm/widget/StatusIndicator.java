/*
 * Displays an icon and tooltip chosen by a numeric document status, with an optional rounded badge
 * of text painted over the icon's top-left area. The icons live in static fields filled once by
 * init(Context). Until init runs, getStateIcon returns null and no icon is shown. Taps on the
 * indicator are passed on to its parent view when the parent is clickable.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;

import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;

public class StatusIndicator extends AppCompatImageView {

    private String badgeText;
    private Paint badgeTextPaint;
    /**
     * With d = Utils.dpToPx(8), the badge spans (0, d) to (2d, 3d), a 2d square placed d below the
     * top. For d = 16 that is (0, 16) to (32, 48).
     */
    private Rect badgeBounds = new Rect(0, Utils.dpToPx(8), Utils.dpToPx(8) * 2, Utils.dpToPx(8) * 2 + Utils.dpToPx(8));
    /**
     * Rounded fill behind the badge text. Its color is set by setBadge.
     */
    private GradientDrawable shapeDrawable = new GradientDrawable();
    /**
     * Height of the current badge text, measured in setBadge and used to center the text
     * vertically.
     */
    private int textHeight;
    /**
     * Shared by every indicator in the process and loaded by init.
     */
    private static Drawable new_doc,
            clock,
            ic_cloud_download_red_48dp,
            no_upload_no_close,
            no_upload_close,
            blocked,
            upload_no_close,
            upload,
            attention;

    /**
     * Each icon loads only while its field is null, so repeated calls keep the first instances,
     * taken from the first caller's context.
     */
    public static void init(Context ctx) {
        if (new_doc == null)
            new_doc = AppCompatResources.getDrawable(ctx, R.drawable.new_doc);
        if (clock == null)
            clock = AppCompatResources.getDrawable(ctx, R.drawable.clock);
        if (ic_cloud_download_red_48dp == null)
            ic_cloud_download_red_48dp = AppCompatResources.getDrawable(ctx, R.drawable.ic_cloud_download_red_48dp);
        if (no_upload_no_close == null)
            no_upload_no_close = AppCompatResources.getDrawable(ctx, R.drawable.no_upload_no_close);
        if (no_upload_close == null)
            no_upload_close = AppCompatResources.getDrawable(ctx, R.drawable.no_upload_close);
        if (blocked == null)
            blocked = AppCompatResources.getDrawable(ctx, R.drawable.blocked);
        if (upload_no_close == null)
            upload_no_close = AppCompatResources.getDrawable(ctx, R.drawable.upload_no_close);
        if (upload == null)
            upload = AppCompatResources.getDrawable(ctx, R.drawable.upload);
        if (attention == null)
            attention = AppCompatResources.getDrawable(ctx, R.drawable.attention);
    }

    /**
     * Status 10 is the only code where noClosing chooses between two icons. Any unlisted code gets
     * the attention icon. The branches mirror getTooltipText, so the two methods must be changed
     * together.
     */
    public static Drawable getStateIcon(int status, boolean noClosing) {
        if (status == 2) return clock;
        else if (status == 0) return new_doc;
        else if (status == 3) return ic_cloud_download_red_48dp;
        else if (status == 10) return noClosing
                ? no_upload_no_close
                : no_upload_close;
        else if (status == 15) return blocked;
        else if (status == 20) return upload_no_close;
        else if (status == 30) return upload;
        else return attention;
    }

    public StatusIndicator(Context context) {
        this(context, null);
    }

    public StatusIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The radius is half of the 8dp unit, rounded by integer division.
        shapeDrawable.setCornerRadius(Utils.dpToPx(8) / 2);
        shapeDrawable.setBounds(badgeBounds);
        badgeTextPaint = new Paint();
        badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        badgeTextPaint.setTextSize(Utils.dpToPx(8));
        badgeTextPaint.setColor(Color.WHITE);
        // Each indicator starts with the status 0 icon and no tooltip.
        setImageDrawable(getStateIcon(0, false));
        setWillNotDraw(false);
        setScaleType(ScaleType.CENTER_INSIDE);
        // forward clicks to the parent row
        setOnClickListener((view) -> {
            // Assumes the parent is a View.
            View v = (View) getParent();
            if (v.isClickable())
                v.callOnClick();
        });
    }

    /**
     * Icon and tooltip come from the same status and flag, so they stay consistent.
     */
    public void state(int status, boolean noClosing) {
        setImageDrawable(getStateIcon(status, noClosing));
        TooltipCompat.setTooltipText(this, getTooltipText(status, noClosing));
    }

    public String getTooltipText(int status, boolean noClosing) {
        int res;
        // Statuses 2 and 3 share one tooltip text, though their icons differ.
        if (status == 2) res = R.string.MTK_DocumentStatus_Download;
        else if (status == 0) res = R.string.MTK_DocumentStatus_Unknown;
        else if (status == 3) res = R.string.MTK_DocumentStatus_Download;
        else if (status == 10) res = noClosing
                ? R.string.MTK_DocumentStatus_NoUploadNoClose
                : R.string.MTK_DocumentStatus_NoUploadClose;
        else if (status == 15) res = R.string.MTK_DocumentStatus_Lock;
        else if (status == 20) res = R.string.MTK_DocumentStatus_Sent;
        else if (status == 30) res = R.string.MTK_DocumentStatus_Processed;
        else res = R.string.MTK_DocumentStatus_Attention;
        return getContext().getString(res);
    }

    @Override
    public void draw(Canvas canvas) {
        // The badge is painted after the image, so it sits on top.
        super.draw(canvas);
        if (badgeText != null) {
            shapeDrawable.draw(canvas);
            // The baseline sits half the text height below the badge center, which centers the
            // text vertically. For a center y of 32 and a text height of 12, the baseline is 38.
            canvas.drawText(badgeText, badgeBounds.centerX(), badgeBounds.centerY() + textHeight / 2, badgeTextPaint);
        }
    }

    /**
     * Null text hides the badge, though the color is still stored. textHeight from the last
     * non-null text is kept. invalidate forces a redraw.
     */
    public void setBadge(String text, int color) {
        badgeText = text;
        if (text != null) {
            Rect textBounds = new Rect();
            badgeTextPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
            textHeight = textBounds.height();
        }
        shapeDrawable.setColor(color);
        invalidate();
    }

}
