// A stand-in for androidx.fragment.app.FragmentPagerAdapter (androidx has no jar here), written from the app's
// callers: each page is a fragment added to the pager (its container) through the FragmentManager, detached when
// its page is dropped and attached again when it comes back; only the current page is resumed under
// BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    @Deprecated
    public static final int BEHAVIOR_SET_USER_VISIBLE_HINT = 0;
    public static final int BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1;

    private final FragmentManager mFragmentManager;
    private final int mBehavior;
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    @Deprecated
    public FragmentPagerAdapter(FragmentManager fm) { this(fm, BEHAVIOR_SET_USER_VISIBLE_HINT); }

    public FragmentPagerAdapter(FragmentManager fm, int behavior) {
        mFragmentManager = fm;
        mBehavior = behavior;
    }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) { return position; }

    @Override
    public void startUpdate(ViewGroup container) {
        // A pager without an id gets a generated one here; androidx throws IllegalStateException
        // instead.
        if (container.getId() == View.NO_ID) container.setId(View.generateViewId());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // Under BEHAVIOR_SET_USER_VISIBLE_HINT a page that is not current is left as it is here,
        // whereas androidx calls setMenuVisibility(false) and setUserVisibleHint(false) on it.
        if (fragment != mCurrentPrimaryItem && mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            fragment.mMaxState = Fragment.STARTED;
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        mCurTransaction.detach((Fragment) object);
        if (object == mCurrentPrimaryItem) mCurrentPrimaryItem = null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == mCurrentPrimaryItem) return;
        Fragment old = mCurrentPrimaryItem;
        mCurrentPrimaryItem = fragment;
        if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            fragment.mMaxState = Fragment.RESUMED;
            if (fragment.mFragmentManager != null) fragment.mFragmentManager.moveFragment(fragment);
            if (old != null) {
                old.mMaxState = Fragment.STARTED;
                if (old.mFragmentManager != null) old.mFragmentManager.moveFragment(old);
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            FragmentTransaction t = mCurTransaction;
            mCurTransaction = null;
            t.commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
