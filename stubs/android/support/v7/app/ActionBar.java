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

    public void setHomeButtonEnabled(boolean enabled) {
        mActionBar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mActionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setHomeAsUpIndicator(int resId) {
        mActionBar.setHomeAsUpIndicator(resId);
    }

    public void setTitle(int resId) {
        mActionBar.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public CharSequence getTitle() {
        return mActionBar.getTitle();
    }

    public void setSubtitle(CharSequence subtitle) {
        mActionBar.setSubtitle(subtitle);
    }

    public void show() {
        mActionBar.show();
    }

    public void hide() {
        mActionBar.hide();
    }

    public boolean isShowing() {
        return mActionBar.isShowing();
    }
}
