/*
 * Map clusterer that draws each cluster as the cluster icon with the marker count written on top,
 * sized for the screen density. The base class supplies the icon, text paint and anchors; this
 * class only changes how a single cluster marker is built.
 */
package com.galdetro.ffm.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class CustomMarkerClusterer extends RadiusMarkerClusterer {

    /**
     * Screen metrics used to size the output bitmap to the icon's scaled width and height.
     */
    private DisplayMetrics mDisplayMetrics;

    public CustomMarkerClusterer(Context context) {
        super(context);
        final Resources resources = context.getResources();
        mDisplayMetrics = resources.getDisplayMetrics();
    }

    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView){
        Marker m = new Marker(mapView);
        m.setPosition(cluster.getPosition());
        // With no info window set, tapping a cluster opens no popup.
        m.setInfoWindow(null);
        m.setAnchor(mAnchorU, mAnchorV);
        Bitmap finalIcon = Bitmap.createBitmap(mClusterIcon.getScaledWidth(mDisplayMetrics), mClusterIcon.getScaledHeight(mDisplayMetrics), mClusterIcon.getConfig());
        Canvas iconCanvas = new Canvas(finalIcon);
        String text = ""+cluster.getSize();
        // ascent is negative, so descent plus ascent is negative, and subtracting half of it moves
        // the baseline down to centre the text on the anchor. For example, ascent -20 and descent
        // 5 give -15, which shifts the baseline down by 7.5 px.
        float textHeight = mTextPaint.descent() + mTextPaint.ascent();
        iconCanvas.drawBitmap(mClusterIcon, 0, 0, null);
        // The text position is each anchor fraction times the bitmap size; anchors of 0.5 on a 40
        // px icon place the text centre at 20, 20.
        iconCanvas.drawText(text, mTextAnchorU * finalIcon.getScaledWidth(iconCanvas), mTextAnchorV * finalIcon.getScaledHeight(iconCanvas) - textHeight /2, mTextPaint);

        Drawable drawable  = new BitmapDrawable(mapView.getContext().getResources(), finalIcon);
        m.setIcon(drawable);
        return m;
    }

}
