// A stand-in for androidx.fragment.app.FragmentTransaction (androidx has no jar here), written from the app's callers:
// records operations and runs them on commit; a transaction put on the back stack can be reversed.
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1, REMOVE = 2, SHOW = 3, HIDE = 4, ATTACH = 5, DETACH = 6;

    private static final class Op {
        final int cmd;
        final Fragment fragment;
        Op(int cmd, Fragment fragment) { this.cmd = cmd; this.fragment = fragment; }
    }

    private final FragmentManager mManager;
    private final ArrayList<Object[]> mPending = new ArrayList<>();
    private final ArrayList<Op> mDone = new ArrayList<>();
    private boolean mAddToBackStack;
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) { return add(containerViewId, fragment, null); }
    public FragmentTransaction add(Fragment fragment, String tag) { return add(0, fragment, tag); }
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mPending.add(new Object[]{"add", containerViewId, fragment, tag});
        return this;
    }
    public FragmentTransaction replace(int containerViewId, Fragment fragment) { return replace(containerViewId, fragment, null); }
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        mPending.add(new Object[]{"replace", containerViewId, fragment, tag});
        return this;
    }
    public FragmentTransaction remove(Fragment fragment) { mPending.add(new Object[]{"remove", 0, fragment, null}); return this; }
    public FragmentTransaction show(Fragment fragment) { mPending.add(new Object[]{"show", 0, fragment, null}); return this; }
    public FragmentTransaction hide(Fragment fragment) { mPending.add(new Object[]{"hide", 0, fragment, null}); return this; }
    public FragmentTransaction attach(Fragment fragment) { mPending.add(new Object[]{"attach", 0, fragment, null}); return this; }
    public FragmentTransaction detach(Fragment fragment) { mPending.add(new Object[]{"detach", 0, fragment, null}); return this; }

    /** Animations are not played here; the ids are accepted and ignored. */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) { return this; }
    public FragmentTransaction setCustomAnimations(int enter, int exit) { return this; }

    /**
     * The name is dropped, while the library keeps it so that popBackStack can find the entry by
     * name.
     */
    public FragmentTransaction addToBackStack(String name) { mAddToBackStack = true; return this; }

    /**
     * This runs the operations at once, where the library only schedules them on the main thread;
     * the id it returns is the entry's index in the back stack.
     */
    public int commit() { run(); return mAddToBackStack ? mManager.mBackStack.size() - 1 : -1; }
    public int commitAllowingStateLoss() { return commit(); }
    /**
     * The library throws IllegalStateException here after addToBackStack; this stub runs anyway
     * and pushes onto the back stack.
     */
    public void commitNow() { run(); }
    public void commitNowAllowingStateLoss() { run(); }

    private void run() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        for (Object[] p : mPending) {
            String cmd = (String) p[0];
            int id = (Integer) p[1];
            Fragment f = (Fragment) p[2];
            switch (cmd) {
                case "replace":
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old.mContainerId == id && old != f) { mManager.removeFragment(old); mDone.add(new Op(REMOVE, old)); }
                    }
                    // fall through to add
                case "add":
                    // Adding a fragment that is already added is skipped here, where the library
                    // throws IllegalStateException.
                    if (mManager.mAdded.contains(f)) break;
                    f.mContainerId = id;
                    if (p[3] != null) f.mTag = (String) p[3];
                    mManager.addFragment(f);
                    mDone.add(new Op(ADD, f));
                    break;
                case "remove": mManager.removeFragment(f); mDone.add(new Op(REMOVE, f)); break;
                case "show": mManager.setHidden(f, false); mDone.add(new Op(SHOW, f)); break;
                case "hide": mManager.setHidden(f, true); mDone.add(new Op(HIDE, f)); break;
                case "attach": mManager.setDetached(f, false); mDone.add(new Op(ATTACH, f)); break;
                case "detach": mManager.setDetached(f, true); mDone.add(new Op(DETACH, f)); break;
            }
        }
        if (mAddToBackStack) mManager.mBackStack.add(this);
    }

    /** Undoes this transaction (back stack pop). */
    void reverse() {
        for (int i = mDone.size() - 1; i >= 0; i--) {
            Op op = mDone.get(i);
            switch (op.cmd) {
                case ADD: mManager.removeFragment(op.fragment); break;
                case REMOVE: mManager.addFragment(op.fragment); break;
                case SHOW: mManager.setHidden(op.fragment, true); break;
                case HIDE: mManager.setHidden(op.fragment, false); break;
                case ATTACH: mManager.setDetached(op.fragment, true); break;
                case DETACH: mManager.setDetached(op.fragment, false); break;
            }
        }
    }
}
