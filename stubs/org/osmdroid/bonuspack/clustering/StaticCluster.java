// Stand-in for osmdroid bonuspack (served by no registry here): markers drawn as one, at the
// position of the first.
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class StaticCluster {
    final List<Marker> items = new ArrayList<>();
    Marker marker;

    StaticCluster(Marker first) {
        items.add(first);
    }

    public GeoPoint getPosition() {
        return items.get(0).getPosition();
    }

    public int getSize() {
        return items.size();
    }
}
