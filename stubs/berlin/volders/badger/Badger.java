// Stand-in for berlin.volders:badger (served by no registry here): puts a badge on a menu item's
// icon, or gives back the badge the icon already has.
package berlin.volders.badger;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;

public final class Badger {
    private Badger() {
    }

    public static CountBadge sett(MenuItem item, CountBadge.Factory factory) {
        Drawable icon = item.getIcon();
        if (icon instanceof BadgedIcon)
            return ((BadgedIcon) icon).badge;
        CountBadge badge = factory.createBadge();
        item.setIcon(new BadgedIcon(icon, badge));
        return badge;
    }

    private static final class BadgedIcon extends LayerDrawable {
        final CountBadge badge;

        BadgedIcon(Drawable icon, CountBadge badge) {
            super(new Drawable[]{icon, badge});
            this.badge = badge;
        }
    }
}
