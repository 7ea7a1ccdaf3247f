// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry). The platform inflates vector drawables from resources by
// itself, so the flag below only records the request.
package android.support.v7.app;

public abstract class AppCompatDelegate {
    private static boolean sCompatVectorFromResourcesEnabled = false;

    AppCompatDelegate() {
    }

    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
        sCompatVectorFromResourcesEnabled = enabled;
    }

    public static boolean isCompatVectorFromResourcesEnabled() {
        return sCompatVectorFromResourcesEnabled;
    }
}
