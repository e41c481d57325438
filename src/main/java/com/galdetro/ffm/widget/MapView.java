/*
 * Sets up map views on osmdroid with one tile source. init configures osmdroid's user agent and
 * cache path and registers the tile source by name. prepare then selects that source by the same
 * name, so init must have run first. waitLayout defers work until the view has been laid out, and
 * setMapPosition either centers on one point or fits several.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;

import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;

public class MapView extends org.osmdroid.views.MapView {
    public static final float DEFAULT_ZOOM = 16f;
    /**
     * Serves both as the key the tile source is registered and looked up under and as the host in
     * its tile URL.
     */
    private static String tileSourceName = "osmtile.tiles.example";

    public static void init(Context context) {
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        Configuration.getInstance().setOsmdroidBasePath(Storage.getTempFile("osm"));
        // Tiles are 256 px PNGs for zoom levels 3 to 18, matching the zoom bounds that prepare
        // sets.
        TileSourceFactory.addTileSource(new XYTileSource(tileSourceName, 3, 18,
                256, ".png", new String[]{"https://" + tileSourceName + "/hot/"}, "© Map Vendor"));
    }

    public MapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs);
    }

    public MapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs, boolean hardwareAccelerated) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs, hardwareAccelerated);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, MapTileProviderBase aTileProvider) {
        super(context, aTileProvider);
    }

    public MapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler) {
        super(context, tileProvider, tileRequestCompleteHandler);
    }

    public void prepare(boolean touchLocked) {
        getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        setMaxZoomLevel(18d);
        setMinZoomLevel(3d);
        // A touch-locked map loses its multi-touch gestures such as pinch zoom.
        setMultiTouchControls(!touchLocked);
        getController().setZoom(DEFAULT_ZOOM);
        setTileSource(TileSourceFactory.getTileSource(tileSourceName));
        setTilesScaleFactor(2.5f);
        // Limits scrolling to latitudes between 85 north and 85 south, with no extra pixel margin.
        setScrollableAreaLimitLatitude(85d, -85d, 0);
    }

    public void waitLayout(final Runnable runnable) {
        // Runs at once when layout has already happened, otherwise once on the first layout.
        if (isLayoutOccurred()) {
            runnable.run();
        } else {
            addOnFirstLayoutListener(new OnFirstLayoutListener() {
                @Override
                public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                    // The listener removes itself before running so it is not kept after its one
                    // use.
                    MapView.this.removeOnFirstLayoutListener(this);
                    runnable.run();
                }
            });
        }
    }

    public void setMapPosition(List<GeoPoint> points) {
        if (points.size() == 1) {
            getController().setZoom(DEFAULT_ZOOM);
            getController().setCenter(points.get(0));
        } else {
            // Two or more points are fitted into the view with a 36 dp border, animated.
            zoomToBoundingBox(BoundingBox.fromGeoPoints(points), true, Utils.dpToPx(36));
        }
    }
}
