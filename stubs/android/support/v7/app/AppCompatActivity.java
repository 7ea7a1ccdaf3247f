// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): a FragmentActivity whose support action bar is the
// platform action bar, a v7 Toolbar set through the platform setActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    /**
     * Like the real one, this throws IllegalStateException when the theme already gives the
     * window an action bar: use a theme without one (windowActionBar false, windowNoTitle true).
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mSupportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.mActionBar != platform) {
            mSupportActionBar = new ActionBar(platform);
        }
        return mSupportActionBar;
    }

    /** The platform calls onNavigateUp when the action bar's home/up button is pressed. */
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }

    /** Default: the platform up navigation to the manifest's parent activity, if any. */
    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }
}
