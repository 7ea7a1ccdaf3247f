// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry). A list of operations that its FragmentManager runs on
// commit (posted to the main looper) or at once (commitNow, executePendingTransactions).
package android.support.v4.app;

import android.view.View;

import java.util.ArrayList;

public class FragmentTransaction {
    static final int OP_ADD = 1;
    static final int OP_REPLACE = 2;
    static final int OP_REMOVE = 3;
    static final int OP_HIDE = 4;
    static final int OP_SHOW = 5;
    static final int OP_DETACH = 6;
    static final int OP_ATTACH = 7;

    static final class Op {
        final int cmd;
        final Fragment fragment;

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final FragmentManager mManager;
    final ArrayList<Op> mOps = new ArrayList<>();
    ArrayList<Op> mExecutedOps = new ArrayList<>();
    boolean mAddToBackStack;
    String mName;
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        doAddOp(0, fragment, tag, OP_ADD);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        doAddOp(containerViewId, fragment, null, OP_ADD);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        doAddOp(containerViewId, fragment, tag, OP_ADD);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        doAddOp(containerViewId, fragment, tag, OP_REPLACE);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mOps.add(new Op(OP_HIDE, fragment));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mOps.add(new Op(OP_SHOW, fragment));
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        mOps.add(new Op(OP_DETACH, fragment));
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        mOps.add(new Op(OP_ATTACH, fragment));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    public boolean isEmpty() {
        return mOps.isEmpty();
    }

    private void doAddOp(int containerViewId, Fragment fragment, String tag, int cmd) {
        if (fragment.mFragmentManager != null && fragment.mFragmentManager != mManager
                && fragment.mAdded) {
            throw new IllegalStateException("Fragment " + fragment
                    + " is already added to another FragmentManager");
        }
        fragment.mFragmentManager = mManager;
        if (tag != null) {
            if (fragment.mTag != null && !tag.equals(fragment.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment
                        + ": was " + fragment.mTag + " now " + tag);
            }
            fragment.mTag = tag;
        }
        if (containerViewId != 0) {
            if (containerViewId == View.NO_ID) {
                throw new IllegalArgumentException("Can't add fragment " + fragment
                        + " with tag " + tag + " to container view with no id");
            }
            fragment.mContainerId = fragment.mFragmentId = containerViewId;
        }
        mOps.add(new Op(cmd, fragment));
    }

    private Runnable asAction() {
        return new Runnable() {
            @Override
            public void run() {
                mManager.executeTransaction(FragmentTransaction.this);
            }
        };
    }

    private void markCommitted() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
    }

    public int commit() {
        markCommitted();
        mManager.enqueueAction(asAction(), false);
        return mAddToBackStack ? mManager.getBackStackEntryCount() : -1;
    }

    public int commitAllowingStateLoss() {
        markCommitted();
        mManager.enqueueAction(asAction(), true);
        return mAddToBackStack ? mManager.getBackStackEntryCount() : -1;
    }

    public void commitNow() {
        if (mAddToBackStack) {
            throw new IllegalStateException("This transaction is already being added to the back"
                    + " stack and cannot be committed now");
        }
        markCommitted();
        mManager.execSingleAction(asAction());
    }

    public void commitNowAllowingStateLoss() {
        commitNow();
    }
}
