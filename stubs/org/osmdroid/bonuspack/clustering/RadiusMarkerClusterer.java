// Stand-in for osmdroid bonuspack (served by no registry here): an overlay of markers where markers
// closer on screen than a radius (56 dp) to a cluster's first marker join that cluster. A cluster
// of one is drawn as its marker, a bigger one as the marker buildClusterMarker makes (by default
// with the cluster icon, a plain circle; the app's subclass writes the size over it). Clusters are
// rebuilt when the zoom changes or markers are added. Taps go to the drawn markers, topmost first.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class RadiusMarkerClusterer extends Overlay {
    protected Bitmap mClusterIcon;
    protected Paint mTextPaint;
    protected float mAnchorU = Marker.ANCHOR_CENTER, mAnchorV = Marker.ANCHOR_CENTER;
    protected float mTextAnchorU = Marker.ANCHOR_CENTER, mTextAnchorV = Marker.ANCHOR_CENTER;

    private final List<Marker> items = new ArrayList<>();
    private final List<StaticCluster> clusters = new ArrayList<>();
    private final float radius;
    private double clusteredZoom = -1;

    public RadiusMarkerClusterer(Context context) {
        super();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        radius = 56 * metrics.density;
        // 40 x 40 at mdpi, scaled with the screen density where it is drawn.
        mClusterIcon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        mClusterIcon.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        new Canvas(mClusterIcon).drawCircle(20, 20, 20, circle);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * metrics.scaledDensity);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void add(Marker marker) {
        items.add(marker);
        clusteredZoom = -1;
    }

    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setAnchor(mAnchorU, mAnchorV);
        marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), mClusterIcon));
        return marker;
    }

    private void cluster(MapView mapView) {
        clusters.clear();
        Projection projection = mapView.getProjection();
        List<Point> points = new ArrayList<>();
        for (Marker item : items) {
            Point point = projection.toPixels(item.getPosition(), null);
            StaticCluster joined = null;
            for (int i = 0; i < clusters.size() && joined == null; i++) {
                Point first = points.get(i);
                if (Math.hypot(point.x - first.x, point.y - first.y) < radius)
                    joined = clusters.get(i);
            }
            if (joined != null)
                joined.items.add(item);
            else {
                clusters.add(new StaticCluster(item));
                points.add(point);
            }
        }
        for (StaticCluster cluster : clusters)
            cluster.marker = cluster.getSize() == 1 ? cluster.items.get(0) : buildClusterMarker(cluster, mapView);
        clusteredZoom = mapView.getZoomLevelDouble();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;
        if (clusteredZoom != mapView.getZoomLevelDouble())
            cluster(mapView);
        for (StaticCluster cluster : clusters)
            cluster.marker.draw(canvas, mapView.getProjection());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = clusters.size() - 1; i >= 0; i--)
            if (clusters.get(i).marker.onSingleTapConfirmed(event, mapView))
                return true;
        return false;
    }
}
