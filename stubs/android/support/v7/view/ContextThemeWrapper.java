// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry); it is the platform ContextThemeWrapper.
package android.support.v7.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, theme);
    }
}
