// A stand-in for androidx.fragment.app.Fragment (androidx has no jar here), written from the app's callers:
// a plain fragment whose lifecycle (attach, create, view, start, resume and back down) is run by FragmentManager.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0, CREATED = 1, VIEW_CREATED = 2, STARTED = 3, RESUMED = 4;

    int mState = INITIALIZING;
    int mMaxState = RESUMED;
    int mContainerId;
    String mTag;
    boolean mHidden;
    boolean mDetached;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Fragment mParentFragment;
    FragmentActivity mHost;
    ViewGroup mContainer;
    View mView;
    private Bundle mArguments;

    public Fragment() {
    }

    // --- state ---
    public final FragmentActivity getActivity() { return mHost; }
    public Context getContext() { return mHost; }
    public final FragmentActivity requireActivity() {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return mHost;
    }
    public final Context requireContext() {
        Context c = getContext();
        if (c == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return c;
    }
    public View getView() { return mView; }
    public final View requireView() {
        if (mView == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        return mView;
    }
    public void setArguments(Bundle args) { mArguments = args; }
    public final Bundle getArguments() { return mArguments; }
    public final Bundle requireArguments() {
        if (mArguments == null) throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        return mArguments;
    }
    public final String getTag() { return mTag; }
    public final int getId() { return mContainerId; }
    public final boolean isAdded() { return mHost != null && mFragmentManager != null && !mDetached; }
    public final boolean isDetached() { return mDetached; }
    public final boolean isHidden() { return mHidden; }
    public final boolean isResumed() { return mState >= RESUMED; }
    public final boolean isVisible() {
        return isAdded() && !mHidden && mView != null && mView.getWindowToken() != null && mView.getVisibility() == View.VISIBLE;
    }
    public final Fragment getParentFragment() { return mParentFragment; }
    public final FragmentManager getParentFragmentManager() {
        if (mFragmentManager == null) throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        return mFragmentManager;
    }
    public final FragmentManager getFragmentManager() { return mFragmentManager; }
    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            if (mHost == null) throw new IllegalStateException("Fragment " + this + " has not been attached yet.");
            mChildFragmentManager = new FragmentManager(mHost, this);
            mChildFragmentManager.dispatchState(mState);
        }
        return mChildFragmentManager;
    }
    public final Resources getResources() { return requireContext().getResources(); }
    public final String getString(int resId) { return getResources().getString(resId); }
    public final String getString(int resId, Object... formatArgs) { return getResources().getString(resId, formatArgs); }
    public final LayoutInflater getLayoutInflater() { return LayoutInflater.from(requireContext()); }

    public void startActivity(Intent intent) { requireActivity().startActivity(intent); }
    /**
     * The request goes straight to the activity here, so nothing delivers the result to this
     * fragment's onActivityResult; androidx routes it back to the fragment that started it.
     */
    public void startActivityForResult(Intent intent, int requestCode) { requireActivity().startActivityForResult(intent, requestCode); }

    // --- callbacks (overridden by the app) ---
    public void onAttach(Context context) { }
    public void onCreate(Bundle savedInstanceState) { }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onViewCreated(View view, Bundle savedInstanceState) { }
    public void onActivityCreated(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroyView() { }
    public void onDestroy() { }
    public void onDetach() { }
    public void onHiddenChanged(boolean hidden) { }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    // --- lifecycle driving, called by FragmentManager ---
    void moveToState(int target) {
        if (target > mMaxState) target = mMaxState;
        if (mDetached && target > CREATED) target = CREATED;
        while (mState < target) {
            switch (mState) {
                case INITIALIZING:
                    mHost = mFragmentManager.mHost;
                    onAttach(mHost);
                    // Every callback here gets a null Bundle, as this stub keeps no saved state;
                    // androidx passes the saved state when it restores a fragment.
                    onCreate(null);
                    mState = CREATED;
                    break;
                case CREATED:
                    if (!createView()) return;
                    mState = VIEW_CREATED;
                    if (mChildFragmentManager != null) mChildFragmentManager.dispatchState(VIEW_CREATED);
                    break;
                case VIEW_CREATED:
                    onStart();
                    mState = STARTED;
                    if (mChildFragmentManager != null) mChildFragmentManager.dispatchState(STARTED);
                    break;
                case STARTED:
                    onResume();
                    mState = RESUMED;
                    if (mChildFragmentManager != null) mChildFragmentManager.dispatchState(RESUMED);
                    break;
                default:
                    return;
            }
        }
        while (mState > target) {
            switch (mState) {
                case RESUMED:
                    if (mChildFragmentManager != null) mChildFragmentManager.dispatchState(STARTED);
                    onPause();
                    mState = STARTED;
                    break;
                case STARTED:
                    if (mChildFragmentManager != null) mChildFragmentManager.dispatchState(VIEW_CREATED);
                    onStop();
                    mState = VIEW_CREATED;
                    break;
                case VIEW_CREATED:
                    if (mChildFragmentManager != null) mChildFragmentManager.dispatchState(CREATED);
                    onDestroyView();
                    if (mView != null && mView.getParent() instanceof ViewGroup) ((ViewGroup) mView.getParent()).removeView(mView);
                    mView = null;
                    mContainer = null;
                    mState = CREATED;
                    break;
                case CREATED:
                    if (mChildFragmentManager != null) mChildFragmentManager.dispatchState(INITIALIZING);
                    mChildFragmentManager = null;
                    onDestroy();
                    onDetach();
                    mHost = null;
                    mState = INITIALIZING;
                    break;
                default:
                    return;
            }
        }
    }

    /** Makes the view and puts it in its container; false while the container is not there yet. */
    private boolean createView() {
        ViewGroup container = null;
        if (mContainerId != 0) {
            View v = mFragmentManager.findContainer(mContainerId);
            // A missing container leaves the fragment at CREATED here; androidx throws
            // IllegalArgumentException (no view found for id) instead.
            if (!(v instanceof ViewGroup)) return false;
            container = (ViewGroup) v;
        }
        mContainer = container;
        mView = onCreateView(LayoutInflater.from(mHost), container, null);
        if (mView != null) {
            if (mHidden) mView.setVisibility(View.GONE);
            if (container != null && mView.getParent() == null) container.addView(mView);
            onViewCreated(mView, null);
        }
        onActivityCreated(null);
        return true;
    }
}
