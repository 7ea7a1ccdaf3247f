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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private static final String FRAGMENTS_KEY = "fragments";

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    private final FragmentActivity mActivity;
    private final Fragment mParent;

    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<Fragment> mActive = new ArrayList<>();
    private final ArrayList<Runnable> mPendingActions = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private ArrayList<OnBackStackChangedListener> mBackStackChangeListeners;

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

    public boolean executePendingTransactions() {
        return execPendingActions();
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

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    public void popBackStack() {
        enqueueAction(new Runnable() {
            @Override
            public void run() {
                popBackStackState();
            }
        }, false);
    }

    public boolean popBackStackImmediate() {
        execPendingActions();
        boolean popped = popBackStackState();
        execPendingActions();
        return popped;
    }

    public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
        if (mBackStackChangeListeners == null) {
            mBackStackChangeListeners = new ArrayList<>();
        }
        mBackStackChangeListeners.add(listener);
    }

    public void removeOnBackStackChangedListener(OnBackStackChangedListener listener) {
        if (mBackStackChangeListeners != null) {
            mBackStackChangeListeners.remove(listener);
        }
    }

    // ---- executing transactions ----

    void enqueueAction(Runnable action, boolean allowStateLoss) {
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
        if (mExecutingActions) {
            mPendingActions.add(action);
            return;
        }
        execPendingActions();
        mPendingActions.add(action);
        execPendingActions();
    }

    boolean execPendingActions() {
        if (mExecutingActions) {
            return false;
        }
        boolean didSomething = false;
        mExecutingActions = true;
        try {
            while (!mPendingActions.isEmpty()) {
                Runnable action = mPendingActions.remove(0);
                action.run();
                didSomething = true;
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
                activity.supportInvalidateOptionsMenu();
            }
        }
        return didSomething;
    }

    void executeTransaction(FragmentTransaction tx) {
        ArrayList<FragmentTransaction.Op> executed = new ArrayList<>();
        for (FragmentTransaction.Op op : tx.mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    bumpNesting(tx, f);
                    addFragment(f);
                    executed.add(op);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    for (int i = mAdded.size() - 1; i >= 0; i--) {
                        Fragment old = mAdded.get(i);
                        if (old != f && old.mContainerId == f.mContainerId) {
                            bumpNesting(tx, old);
                            removeFragment(old);
                            executed.add(new FragmentTransaction.Op(FragmentTransaction.OP_REMOVE, old));
                        }
                    }
                    if (!mAdded.contains(f)) {
                        bumpNesting(tx, f);
                        addFragment(f);
                        executed.add(new FragmentTransaction.Op(FragmentTransaction.OP_ADD, f));
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    bumpNesting(tx, f);
                    removeFragment(f);
                    executed.add(op);
                    break;
                case FragmentTransaction.OP_HIDE:
                    bumpNesting(tx, f);
                    hideFragment(f);
                    executed.add(op);
                    break;
                case FragmentTransaction.OP_SHOW:
                    bumpNesting(tx, f);
                    showFragment(f);
                    executed.add(op);
                    break;
                case FragmentTransaction.OP_DETACH:
                    bumpNesting(tx, f);
                    detachFragment(f);
                    executed.add(op);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    bumpNesting(tx, f);
                    attachFragment(f);
                    executed.add(op);
                    break;
                default:
                    break;
            }
        }
        tx.mExecutedOps = executed;
        if (tx.mAddToBackStack) {
            mBackStack.add(tx);
            reportBackStackChanged();
        }
    }

    private static void bumpNesting(FragmentTransaction tx, Fragment f) {
        if (tx.mAddToBackStack) {
            f.mBackStackNesting++;
        }
    }

    boolean popBackStackState() {
        if (mBackStack.isEmpty()) {
            return false;
        }
        FragmentTransaction tx = mBackStack.remove(mBackStack.size() - 1);
        ArrayList<FragmentTransaction.Op> ops = tx.mExecutedOps;
        for (int i = ops.size() - 1; i >= 0; i--) {
            FragmentTransaction.Op op = ops.get(i);
            Fragment f = op.fragment;
            f.mBackStackNesting--;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    removeFragment(f);
                    break;
                case FragmentTransaction.OP_REMOVE:
                    addFragment(f);
                    break;
                case FragmentTransaction.OP_HIDE:
                    showFragment(f);
                    break;
                case FragmentTransaction.OP_SHOW:
                    hideFragment(f);
                    break;
                case FragmentTransaction.OP_DETACH:
                    attachFragment(f);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    detachFragment(f);
                    break;
                default:
                    break;
            }
        }
        reportBackStackChanged();
        return true;
    }

    private void reportBackStackChanged() {
        if (mBackStackChangeListeners != null) {
            for (OnBackStackChangedListener l : new ArrayList<>(mBackStackChangeListeners)) {
                l.onBackStackChanged();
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
            if (mAdded.contains(f)) {
                throw new IllegalStateException("Fragment already added: " + f);
            }
            mAdded.add(f);
            f.mAdded = true;
            f.mRemoving = false;
            if (f.mHasMenu && f.mMenuVisible) {
                mNeedMenuInvalidate = true;
            }
        }
        moveToState(f, mCurState);
    }

    void removeFragment(Fragment f) {
        boolean inactive = f.mBackStackNesting <= 0;
        if (!f.mDetached || inactive) {
            mAdded.remove(f);
            if (f.mHasMenu && f.mMenuVisible) {
                mNeedMenuInvalidate = true;
            }
            f.mAdded = false;
            f.mRemoving = true;
        }
        moveToState(f, inactive ? Fragment.INITIALIZING : Fragment.CREATED);
    }

    void hideFragment(Fragment f) {
        if (!f.mHidden) {
            f.mHidden = true;
            if (f.mView != null) {
                f.mView.setVisibility(View.GONE);
            }
            if (f.mAdded && f.mHasMenu && f.mMenuVisible) {
                mNeedMenuInvalidate = true;
            }
            f.onHiddenChanged(true);
        }
    }

    void showFragment(Fragment f) {
        if (f.mHidden) {
            f.mHidden = false;
            if (f.mView != null) {
                f.mView.setVisibility(View.VISIBLE);
            }
            if (f.mAdded && f.mHasMenu && f.mMenuVisible) {
                mNeedMenuInvalidate = true;
            }
            f.onHiddenChanged(false);
        }
    }

    void detachFragment(Fragment f) {
        if (!f.mDetached) {
            f.mDetached = true;
            if (f.mAdded) {
                mAdded.remove(f);
                if (f.mHasMenu && f.mMenuVisible) {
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
                if (mAdded.contains(f)) {
                    throw new IllegalStateException("Fragment already added: " + f);
                }
                mAdded.add(f);
                f.mAdded = true;
                if (f.mHasMenu && f.mMenuVisible) {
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
        if (f.mRemoving && newState > f.mState) {
            newState = f.mState;
        }
        if (f.mState < newState) {
            FragmentActivity activity = getHostActivity();
            if (activity == null) {
                return;
            }
            if (f.mState == Fragment.INITIALIZING) {
                f.performAttach(activity, this, mParent);
                if (f.mActivity == null) {
                    return;
                }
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
            View found = findContainer(f.mContainerId);
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            container = (ViewGroup) found;
        }
        f.mContainer = container;
        LayoutInflater inflater = f.performGetLayoutInflater(f.mSavedFragmentState);
        View view = f.onCreateView(inflater, container, f.mSavedFragmentState);
        f.mView = view;
        if (view != null) {
            view.setSaveFromParentEnabled(false);
            if (container != null) {
                container.addView(view);
            }
            if (f.mHidden) {
                view.setVisibility(View.GONE);
            }
            f.onViewCreated(view, f.mSavedFragmentState);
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

    boolean dispatchPrepareOptionsMenu(Menu menu) {
        if (mCurState < Fragment.CREATED) {
            return false;
        }
        boolean show = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.performPrepareOptionsMenu(menu)) {
                show = true;
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        if (mCurState < Fragment.CREATED) {
            return false;
        }
        for (Fragment f : new ArrayList<>(mAdded)) {
            if (f.performOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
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
            fs.putBoolean("hidden", f.mHidden);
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
        if (activity == null) {
            return;
        }
        state.setClassLoader(getClass().getClassLoader());
        ArrayList<Bundle> states = state.getParcelableArrayList(FRAGMENTS_KEY);
        if (states == null) {
            return;
        }
        for (Bundle fs : states) {
            Fragment f = Fragment.instantiate(activity, fs.getString("class"),
                    fs.getBundle("arguments"));
            f.mTag = fs.getString("tag");
            f.mFragmentId = fs.getInt("id");
            f.mContainerId = fs.getInt("containerId");
            f.mDetached = fs.getBoolean("detached");
            f.mHidden = fs.getBoolean("hidden");
            f.mSavedFragmentState = fs.getBundle("state");
            if (f.mSavedFragmentState != null) {
                f.mSavedFragmentState.setClassLoader(f.getClass().getClassLoader());
            }
            f.mRestored = true;
            makeActive(f);
            if (fs.getBoolean("added") && !f.mDetached) {
                mAdded.add(f);
                f.mAdded = true;
            }
            moveToState(f, mCurState);
        }
    }
}
