// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry); the platform loads vector drawables itself.
package android.support.v7.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {
    private AppCompatResources() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
