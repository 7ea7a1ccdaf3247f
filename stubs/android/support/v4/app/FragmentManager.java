// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry); it does the work on the platform classes. One manager
// belongs to a FragmentActivity (getSupportFragmentManager) or to a Fragment
// (getChildFragmentManager); its fragments follow the host's lifecycle state.
package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private static final String FRAGMENTS_KEY = "fragments";

    private final FragmentActivity mActivity;
    private final Fragment mParent;

    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<Fragment> mActive = new ArrayList<>();
    private final ArrayList<Runnable> mPendingActions = new ArrayList<>();

    int mCurState = Fragment.INITIALIZING;
    private boolean mExecutingActions;
    private boolean mDestroyed;
    private boolean mNeedMenuInvalidate;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            execPendingActions();
        }
    };

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    FragmentActivity getHostActivity() {
        return mParent != null ? mParent.mActivity : mActivity;
    }

    // ---- public API ----

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (f.mFragmentId == id) {
                return f;
            }
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            Fragment f = mActive.get(i);
            if (f.mFragmentId == id) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            Fragment f = mActive.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    /** The fragments currently added, in the order they were added. */
    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    // ---- executing transactions ----

    void enqueueAction(Runnable action, boolean allowStateLoss) {
        // Only a destroyed manager is refused. The support class also throws IllegalStateException
        // for a commit after onSaveInstanceState unless state loss is allowed.
        if (mDestroyed) {
            if (allowStateLoss) {
                return;
            }
            throw new IllegalStateException("Activity has been destroyed");
        }
        mPendingActions.add(action);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
    }

    /** Runs a transaction now; when called while transactions run, it runs right after them. */
    void execSingleAction(Runnable action) {
        // A nested call is queued to run after the current batch, where the support class's
        // commitNow throws IllegalStateException because transactions are already executing.
        if (mExecutingActions) {
            mPendingActions.add(action);
            return;
        }
        execPendingActions();
        mPendingActions.add(action);
        execPendingActions();
    }

    void execPendingActions() {
        if (mExecutingActions) {
            return;
        }
        mExecutingActions = true;
        try {
            while (!mPendingActions.isEmpty()) {
                mPendingActions.remove(0).run();
            }
        } finally {
            mExecutingActions = false;
        }
        if (mPendingActions.isEmpty()) {
            mHandler.removeCallbacks(mExecCommit);
        }
        if (mNeedMenuInvalidate) {
            mNeedMenuInvalidate = false;
            FragmentActivity activity = getHostActivity();
            if (activity != null && mCurState >= Fragment.CREATED) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    void executeTransaction(FragmentTransaction tx) {
        for (FragmentTransaction.Op op : tx.mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    addFragment(f);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    for (int i = mAdded.size() - 1; i >= 0; i--) {
                        Fragment old = mAdded.get(i);
                        if (old != f && old.mContainerId == f.mContainerId) {
                            removeFragment(old);
                        }
                    }
                    if (!mAdded.contains(f)) {
                        addFragment(f);
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    removeFragment(f);
                    break;
                case FragmentTransaction.OP_DETACH:
                    detachFragment(f);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    attachFragment(f);
                    break;
                default:
                    break;
            }
        }
    }

    private void makeActive(Fragment f) {
        if (!mActive.contains(f)) {
            mActive.add(f);
        }
        f.mFragmentManager = this;
    }

    private void makeInactive(Fragment f) {
        mActive.remove(f);
        f.initState();
    }

    void addFragment(Fragment f) {
        makeActive(f);
        if (!f.mDetached) {
            // There is no duplicate check, so adding a fragment already in mAdded lists it twice;
            // the support class throws IllegalStateException saying it is already added.
            mAdded.add(f);
            f.mAdded = true;
            if (f.mHasMenu) {
                mNeedMenuInvalidate = true;
            }
        }
        moveToState(f, mCurState);
    }

    void removeFragment(Fragment f) {
        mAdded.remove(f);
        if (f.mHasMenu) {
            mNeedMenuInvalidate = true;
        }
        f.mAdded = false;
        moveToState(f, Fragment.INITIALIZING);
    }

    void detachFragment(Fragment f) {
        if (!f.mDetached) {
            f.mDetached = true;
            if (f.mAdded) {
                mAdded.remove(f);
                if (f.mHasMenu) {
                    mNeedMenuInvalidate = true;
                }
                f.mAdded = false;
            }
            moveToState(f, Fragment.CREATED);
        }
    }

    void attachFragment(Fragment f) {
        if (f.mDetached) {
            f.mDetached = false;
            if (!f.mAdded) {
                mAdded.add(f);
                f.mAdded = true;
                if (f.mHasMenu) {
                    mNeedMenuInvalidate = true;
                }
            }
            moveToState(f, mCurState);
        }
    }

    // ---- lifecycle ----

    void moveToState(Fragment f, int newState) {
        if ((!f.mAdded || f.mDetached) && newState > Fragment.CREATED) {
            newState = Fragment.CREATED;
        }
        if (f.mState < newState) {
            FragmentActivity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            if (f.mState == Fragment.INITIALIZING) {
                f.performAttach(activity, this, mParent);
                f.performCreate(f.mSavedFragmentState);
            }
            if (f.mState == Fragment.CREATED && newState > Fragment.CREATED) {
                createView(f);
                f.performActivityCreated(f.mSavedFragmentState);
                f.mSavedFragmentState = null;
            }
            if (f.mState == Fragment.ACTIVITY_CREATED && newState > Fragment.ACTIVITY_CREATED) {
                f.performStart();
            }
            if (f.mState == Fragment.STARTED && newState > Fragment.STARTED) {
                f.performResume();
            }
        } else if (f.mState > newState) {
            if (f.mState == Fragment.RESUMED && newState < Fragment.RESUMED) {
                f.performPause();
            }
            if (f.mState == Fragment.STARTED && newState < Fragment.STARTED) {
                f.performStop();
            }
            if (f.mState == Fragment.ACTIVITY_CREATED && newState < Fragment.ACTIVITY_CREATED) {
                f.performDestroyView();
                if (f.mView != null && f.mContainer != null) {
                    f.mContainer.removeView(f.mView);
                }
                f.mView = null;
                f.mContainer = null;
                f.mLayoutInflater = null;
            }
            if (f.mState == Fragment.CREATED && newState < Fragment.CREATED) {
                f.performDestroy();
                f.performDetach();
                makeInactive(f);
            }
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = f.mFixedContainer;
        if (container == null && f.mContainerId != 0) {
            // An id that matches no view leaves container null, so the view is created but never
            // attached; the support class throws IllegalArgumentException naming the id.
            container = (ViewGroup) findContainer(f.mContainerId);
        }
        f.mContainer = container;
        LayoutInflater inflater = f.performGetLayoutInflater(f.mSavedFragmentState);
        // The support class calls onViewCreated right after onCreateView returns a view; this stub
        // has no such callback.
        View view = f.onCreateView(inflater, container, f.mSavedFragmentState);
        f.mView = view;
        if (view != null) {
            view.setSaveFromParentEnabled(false);
            if (container != null) {
                container.addView(view);
            }
        }
    }

    private View findContainer(int id) {
        if (mParent != null) {
            return mParent.mView != null ? mParent.mView.findViewById(id) : null;
        }
        return mActivity.findViewById(id);
    }

    private void moveToState(int newState) {
        mCurState = newState;
        for (Fragment f : new ArrayList<>(mAdded)) {
            moveToState(f, newState);
        }
        for (Fragment f : new ArrayList<>(mActive)) {
            if (!f.mAdded && mActive.contains(f)) {
                moveToState(f, newState);
            }
        }
    }

    void dispatchCreate() {
        moveToState(Fragment.CREATED);
    }

    void dispatchActivityCreated() {
        moveToState(Fragment.ACTIVITY_CREATED);
    }

    void dispatchStart() {
        moveToState(Fragment.STARTED);
    }

    void dispatchResume() {
        moveToState(Fragment.RESUMED);
    }

    void dispatchPause() {
        moveToState(Fragment.STARTED);
    }

    void dispatchStop() {
        moveToState(Fragment.ACTIVITY_CREATED);
    }

    void dispatchDestroyView() {
        moveToState(Fragment.CREATED);
    }

    void dispatchDestroy() {
        mDestroyed = true;
        execPendingActions();
        moveToState(Fragment.INITIALIZING);
        mPendingActions.clear();
        mHandler.removeCallbacks(mExecCommit);
    }

    // ---- options menu ----

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mCurState < Fragment.CREATED) {
            return false;
        }
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.performCreateOptionsMenu(menu, inflater)) {
                show = true;
            }
        }
        return show;
    }

    // ---- saved state ----

    Bundle saveAllState() {
        execPendingActions();
        if (mActive.isEmpty()) {
            return null;
        }
        ArrayList<Bundle> states = new ArrayList<>();
        for (Fragment f : mActive) {
            if (!f.mAdded && !f.mDetached) {
                continue;
            }
            Bundle fs = new Bundle();
            fs.putString("class", f.getClass().getName());
            fs.putString("tag", f.mTag);
            fs.putInt("id", f.mFragmentId);
            fs.putInt("containerId", f.mContainerId);
            fs.putBoolean("added", f.mAdded);
            fs.putBoolean("detached", f.mDetached);
            fs.putBundle("arguments", f.mArguments);
            fs.putBundle("state", f.mState > Fragment.INITIALIZING
                    ? f.performSaveInstanceState() : f.mSavedFragmentState);
            states.add(fs);
        }
        if (states.isEmpty()) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelableArrayList(FRAGMENTS_KEY, states);
        return out;
    }

    void restoreAllState(Bundle state) {
        if (state == null) {
            return;
        }
        FragmentActivity activity = getHostActivity();
        state.setClassLoader(getClass().getClassLoader());
        ArrayList<Bundle> states = state.getParcelableArrayList(FRAGMENTS_KEY);
        for (Bundle fs : states) {
            Fragment f = Fragment.instantiate(activity, fs.getString("class"),
                    fs.getBundle("arguments"));
            f.mTag = fs.getString("tag");
            f.mFragmentId = fs.getInt("id");
            f.mContainerId = fs.getInt("containerId");
            f.mDetached = fs.getBoolean("detached");
            f.mSavedFragmentState = fs.getBundle("state");
            if (f.mSavedFragmentState != null) {
                f.mSavedFragmentState.setClassLoader(f.getClass().getClassLoader());
            }
            makeActive(f);
            if (fs.getBoolean("added") && !f.mDetached) {
                mAdded.add(f);
                f.mAdded = true;
            }
            moveToState(f, mCurState);
        }
    }
}
