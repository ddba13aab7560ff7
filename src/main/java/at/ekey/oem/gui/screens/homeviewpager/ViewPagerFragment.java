/*
 * Pairs a fragment with the title shown for its page. Both are fixed by the constructor and have
 * no setters.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import androidx.fragment.app.Fragment;

/**
 * A page of the ViewPagerAdapter: the fragment and its title.
 */
public class ViewPagerFragment {
    private Fragment fragment;
    private String fragmentTitle;

    public ViewPagerFragment(Fragment fragment, String fragmentTitle) {
        this.fragment = fragment;
        this.fragmentTitle = fragmentTitle;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getFragmentTitle() {
        return fragmentTitle;
    }
}
