// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): it drives the activity's platform android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeAsUpIndicator(int resId) {
        mActionBar.setHomeAsUpIndicator(resId);
    }

    public void setTitle(int resId) {
        mActionBar.setTitle(resId);
    }
}
