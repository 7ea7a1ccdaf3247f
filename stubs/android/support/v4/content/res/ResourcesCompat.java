// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry); it does the work on the platform classes.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    /**
     * No API-level fallback, unlike support library.
     */
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme)
            throws Resources.NotFoundException {
        return res.getDrawable(id, theme);
    }
}
