// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry); it does the work on the platform classes. Its lifecycle is
// driven by the FragmentManager that holds it.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    static final String CHILD_FRAGMENTS_TAG = "android:support:fragments";
    static final String VIEW_STATE_TAG = "android:view_state";

    int mState = INITIALIZING;

    FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Fragment mParentFragment;

    int mFragmentId;
    int mContainerId;
    String mTag;
    ViewGroup mFixedContainer;
    ViewGroup mContainer;
    View mView;
    LayoutInflater mLayoutInflater;

    Bundle mArguments;
    Bundle mSavedFragmentState;

    boolean mAdded;
    boolean mDetached;

    boolean mHasMenu;
    boolean mUserVisibleHint = true;

    /** Makes a saved fragment anew, through its public empty constructor. */
    public static Fragment instantiate(Context context, String fname, Bundle args) {
        try {
            Fragment f = (Fragment) context.getClassLoader().loadClass(fname)
                    .getConstructor().newInstance();
            if (args != null) {
                args.setClassLoader(f.getClass().getClassLoader());
                f.setArguments(args);
            }
            return f;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + fname, e);
        }
    }

    // ---- identity and state ----

    public void setArguments(Bundle args) {
        // Stored at any time here; the support class can throw IllegalStateException for a
        // fragment already active in a manager.
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public final Resources getResources() {
        // Unattached, this throws NullPointerException, where the support class throws
        // IllegalStateException saying the fragment is not attached.
        return mActivity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(null, this);
            mChildFragmentManager.mCurState = mState;
        }
        return mChildFragmentManager;
    }

    public final Fragment getParentFragment() {
        return mParentFragment;
    }

    public final boolean isAdded() {
        return mActivity != null && mAdded;
    }

    public final boolean isResumed() {
        return mState >= RESUMED;
    }

    public final boolean isVisible() {
        return isAdded() && mView != null
                && mView.getWindowToken() != null && mView.getVisibility() == View.VISIBLE;
    }

    public View getView() {
        return mView;
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        if (mHasMenu != hasMenu) {
            mHasMenu = hasMenu;
            if (isAdded()) {
                mActivity.invalidateOptionsMenu();
            }
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        mUserVisibleHint = isVisibleToUser;
    }

    public boolean getUserVisibleHint() {
        return mUserVisibleHint;
    }

    // ---- activities ----

    public void startActivity(Intent intent) {
        // Unattached, this gives NullPointerException rather than the support class's
        // IllegalStateException.
        mActivity.startActivity(intent);
    }

    // ---- layout inflater ----

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return mActivity.getLayoutInflater().cloneInContext(mActivity);
    }

    public final LayoutInflater getLayoutInflater() {
        if (mLayoutInflater == null) {
            return performGetLayoutInflater(null);
        }
        return mLayoutInflater;
    }

    LayoutInflater performGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = onGetLayoutInflater(savedInstanceState);
        mLayoutInflater = layoutInflater;
        return layoutInflater;
    }

    // ---- lifecycle callbacks ----

    public void onAttach(Context context) {
        onAttach((Activity) mActivity);
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    /**
     * These callbacks keep no bookkeeping, and the perform methods never check that overrides
     * called super; the support class throws SuperNotCalledException in that case.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    // ---- driven by FragmentManager ----

    void performAttach(FragmentActivity activity, FragmentManager manager, Fragment parent) {
        mActivity = activity;
        mFragmentManager = manager;
        mParentFragment = parent;
        onAttach((Context) activity);
    }

    void performCreate(Bundle savedInstanceState) {
        mState = CREATED;
        onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Bundle childState = savedInstanceState.getBundle(CHILD_FRAGMENTS_TAG);
            if (childState != null) {
                getChildFragmentManager().restoreAllState(childState);
            }
        }
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchCreate();
        }
    }

    void performActivityCreated(Bundle savedInstanceState) {
        mState = ACTIVITY_CREATED;
        onActivityCreated(savedInstanceState);
        if (mView != null && savedInstanceState != null) {
            SparseArray<Parcelable> viewState =
                    savedInstanceState.getSparseParcelableArray(VIEW_STATE_TAG);
            if (viewState != null) {
                mView.restoreHierarchyState(viewState);
            }
        }
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchActivityCreated();
        }
    }

    void performStart() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.execPendingActions();
        }
        mState = STARTED;
        onStart();
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStart();
        }
    }

    void performResume() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.execPendingActions();
        }
        mState = RESUMED;
        onResume();
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchResume();
        }
    }

    void performPause() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchPause();
        }
        mState = STARTED;
        onPause();
    }

    void performStop() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchStop();
        }
        mState = ACTIVITY_CREATED;
        onStop();
    }

    void performDestroyView() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchDestroyView();
        }
        mState = CREATED;
        onDestroyView();
    }

    void performDestroy() {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchDestroy();
        }
        mState = INITIALIZING;
        onDestroy();
    }

    void performDetach() {
        onDetach();
    }

    Bundle performSaveInstanceState() {
        Bundle outState = new Bundle();
        onSaveInstanceState(outState);
        if (mView != null) {
            SparseArray<Parcelable> viewState = new SparseArray<>();
            mView.saveHierarchyState(viewState);
            if (viewState.size() > 0) {
                outState.putSparseParcelableArray(VIEW_STATE_TAG, viewState);
            }
        }
        if (mChildFragmentManager != null) {
            Bundle childState = mChildFragmentManager.saveAllState();
            if (childState != null) {
                outState.putBundle(CHILD_FRAGMENTS_TAG, childState);
            }
        }
        return outState;
    }

    boolean performCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only mHasMenu is consulted. The support class also requires the fragment to be shown
        // with its menu visible, and it asks the child FragmentManager too, so here child
        // fragments add no menu items.
        if (mHasMenu) {
            onCreateOptionsMenu(menu, inflater);
        }
        return mHasMenu;
    }

    /** Back to the state of a fresh instance once the fragment has left its manager. */
    void initState() {
        mActivity = null;
        mFragmentManager = null;
        mChildFragmentManager = null;
        mParentFragment = null;
        mFragmentId = 0;
        mContainerId = 0;
        mTag = null;
        mFixedContainer = null;
        mContainer = null;
        mAdded = false;
        mDetached = false;
    }
}
