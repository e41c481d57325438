/*
 * Shows a map info window inflated from simple_info_window that displays only the title of the
 * overlay it was opened for. Opening it first closes every other info window on the same map.
 */
package com.galdetro.ffm.widget;

import android.widget.TextView;

import com.galdetro.ffm.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SimpleInfoWindow extends InfoWindow {
    /**
     * @param mapView the osmdroid {@link MapView} in which the window is shown.
     */
    public SimpleInfoWindow(MapView mapView) {
        super(R.layout.simple_info_window, mapView);

    }

    @Override
    public void onOpen(Object o) {
        closeAllInfoWindowsOn(mMapView);

        // The opened object is cast to an overlay with an info window to read its title.
        OverlayWithIW item = (OverlayWithIW) o;

        ((TextView) mView.findViewById(R.id.title)).setText(item.getTitle());
    }

    @Override
    public void onClose() {
    }
}
