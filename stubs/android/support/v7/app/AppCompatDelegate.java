// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry). The platform inflates vector drawables from resources by
// itself, so the request below has nothing to do.
package android.support.v7.app;

public abstract class AppCompatDelegate {
    AppCompatDelegate() {
    }

    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }
}
