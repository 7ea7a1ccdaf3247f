// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry); it does the work on the platform classes.
package android.support.v4.view;

import android.view.Gravity;

public final class GravityCompat {
    public static final int START = Gravity.START;

    private GravityCompat() {
    }
}
