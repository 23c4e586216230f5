// A stand-in for androidx.fragment.app.FragmentManager (androidx has no jar here), written from the app's callers:
// keeps the added fragments, runs transactions at once (add/replace/remove/show/hide/attach/detach, back stack)
// and moves each fragment to the state of its host (activity or parent fragment).
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final FragmentActivity mHost;
    final Fragment mParent;
    final ArrayList<Fragment> mAdded = new ArrayList<>();
    final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    int mCurState;
    private boolean mRetryPosted;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
        // An activity's manager is used from onCreate on, once its content view is set.
        mCurState = parent == null ? Fragment.VIEW_CREATED : Fragment.INITIALIZING;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) if (mAdded.get(i).mContainerId == id) return mAdded.get(i);
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mAdded.size() - 1; i >= 0; i--) if (tag.equals(mAdded.get(i).mTag)) return mAdded.get(i);
        return null;
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    /**
     * Pops at once here; androidx only enqueues the pop, which runs later on the main thread.
     */
    public void popBackStack() {
        popBackStackImmediate();
    }

    public boolean popBackStackImmediate() {
        if (mBackStack.isEmpty()) return false;
        mBackStack.remove(mBackStack.size() - 1).reverse();
        return true;
    }

    public boolean executePendingTransactions() {
        // Always false, as transactions here never wait; androidx returns true when it ran pending
        // ones.
        return false;
    }

    View findContainer(int id) {
        if (mParent != null) return mParent.mView == null ? null : mParent.mView.findViewById(id);
        return mHost.findViewById(id);
    }

    void addFragment(Fragment f) {
        if (f.mFragmentManager != null && f.mFragmentManager != this)
            throw new IllegalStateException("Fragment already added to another manager: " + f);
        if (mAdded.contains(f)) throw new IllegalStateException("Fragment already added: " + f);
        f.mFragmentManager = this;
        f.mParentFragment = mParent;
        f.mDetached = false;
        mAdded.add(f);
        moveFragment(f);
    }

    void removeFragment(Fragment f) {
        if (!mAdded.remove(f)) return;
        f.moveToState(Fragment.INITIALIZING);
        f.mFragmentManager = null;
        f.mParentFragment = null;
    }

    void setHidden(Fragment f, boolean hidden) {
        if (f.mHidden == hidden) return;
        f.mHidden = hidden;
        if (f.mView != null) f.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        f.onHiddenChanged(hidden);
    }

    void setDetached(Fragment f, boolean detached) {
        f.mDetached = detached;
        moveFragment(f);
    }

    void moveFragment(Fragment f) {
        f.moveToState(mCurState);
        if (f.mState < Math.min(mCurState, f.mMaxState) && f.mState == Fragment.CREATED && !f.mDetached) postRetry();
    }

    void dispatchState(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mAdded)) f.moveToState(state);
    }

    /** A fragment whose container is not in the view tree yet gets its view on a later pass. */
    private void postRetry() {
        if (mRetryPosted) return;
        mRetryPosted = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            mRetryPosted = false;
            if (mCurState > Fragment.CREATED) dispatchState(mCurState);
        });
    }
}
