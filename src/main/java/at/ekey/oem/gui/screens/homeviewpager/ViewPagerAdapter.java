/*
 * Serves pager pages from a list of ViewPagerFragment entries, returning each entry's fragment and
 * its title in upper case. The page count starts at the list size and can later be changed through
 * setCount.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    protected List<ViewPagerFragment> fragments;
    private int mCount;

    public ViewPagerAdapter(FragmentManager fm, List<ViewPagerFragment> fragments) {
        super(fm);
        this.fragments = fragments;
        // The count is captured once here, so later changes to the list do not alter it until
        // setCount is called.
        this.mCount = this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return this.mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.fragments.get(position).getFragmentTitle().toUpperCase();
    }

    public void setCount(int count) {
        // Only values from 1 to 10 are accepted; for example, setCount(0) or setCount(11) leaves
        // the count unchanged and does not refresh the pager.
        if (count > 0 && count <= 10) { //10 is the maximum for the number of pages
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
