// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry). A list of operations that its FragmentManager runs on
// commit (posted to the main looper) or at once (commitNowAllowingStateLoss).
package android.support.v4.app;

import java.util.ArrayList;

/**
 * Calls only record Ops, and nothing changes until the manager's executeTransaction runs the list.
 */
public class FragmentTransaction {
    static final int OP_ADD = 1;
    static final int OP_REPLACE = 2;
    static final int OP_REMOVE = 3;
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

    /**
     * The library rejects a containerViewId of 0 here, but this stub records the replace anyway.
     */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        doAddOp(containerViewId, fragment, null, OP_REPLACE);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(new Op(OP_REMOVE, fragment));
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

    private void doAddOp(int containerViewId, Fragment fragment, String tag, int cmd) {
        fragment.mFragmentManager = mManager;
        // The library throws IllegalStateException when the fragment already has a different tag
        // or container id, but this stub overwrites them.
        if (tag != null) {
            fragment.mTag = tag;
        }
        if (containerViewId != 0) {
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

    public int commit() {
        mManager.enqueueAction(asAction(), false);
        return -1;
    }

    public int commitAllowingStateLoss() {
        mManager.enqueueAction(asAction(), true);
        return -1;
    }

    public void commitNowAllowingStateLoss() {
        mManager.execSingleAction(asAction());
    }
}
