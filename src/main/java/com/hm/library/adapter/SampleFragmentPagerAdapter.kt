/*
 * Serves fragments to a ViewPager from a fragment list and a parallel title list, where the
 * fragment list sets the page count and both are read by the same position. The lists can be
 * replaced through the properties, the Fn-named setters, or the chaining init call. Only the
 * visible fragment reaches the resumed state.
 */
package com.hm.library.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

open class SampleFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    var titles = ArrayList<String>()
    var fragments = ArrayList<Fragment>()
    /**
     * The JvmName annotations keep these setters and the getter from clashing on the JVM with the
     * accessors the properties generate.
     */
    @JvmName("setTitlesFn") fun setTitles(list: ArrayList<String>) { titles = list }
    @JvmName("setFragmentsFn") fun setFragments(list: ArrayList<Fragment>) { fragments = list }
    @JvmName("getFragmentsFn") fun getFragments(): ArrayList<Fragment> = fragments
    fun init(titles: ArrayList<String>, fragments: ArrayList<Fragment>): SampleFragmentPagerAdapter{
        this.titles = titles
        this.fragments = fragments
        return this
    }
    override fun getPageTitle(position: Int): CharSequence? {
        // Titles must have at least as many entries as fragments, or positions past the end of
        // titles throw IndexOutOfBoundsException.
        return titles.get(position)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments.get(position)
    }
}
