// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): a platform Activity that hosts support fragments and
// forwards its lifecycle, saved state and options menu to them.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;

/**
 * Back presses are not routed to fragments; the library's FragmentActivity first pops the fragment
 * back stack.
 */
public class FragmentActivity extends Activity {
    static final String FRAGMENTS_TAG = "android:support:fragments";

    private final FragmentManager mFragments = new FragmentManager(this, null);
    private boolean mCreated;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFragments.restoreAllState(savedInstanceState.getBundle(FRAGMENTS_TAG));
        }
        mFragments.dispatchCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mCreated) {
            mCreated = true;
            mFragments.dispatchActivityCreated();
        }
        mFragments.execPendingActions();
        mFragments.dispatchStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragments.execPendingActions();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatchResume();
        mFragments.execPendingActions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatchPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatchDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle fragments = mFragments.saveAllState();
        if (fragments != null) {
            outState.putBundle(FRAGMENTS_TAG, fragments);
        }
    }

    /** Fragments with setHasOptionsMenu(true) add their items to the options menu. */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            show |= mFragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
        }
        return show;
    }
}
