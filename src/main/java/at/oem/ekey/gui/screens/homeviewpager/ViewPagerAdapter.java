/*
 * Supplies a ViewPager with pages from a list of ViewPagerFragment entries, each giving its
 * fragment and a title shown in upper case. The page count starts at the list size and can be
 * changed with setCount.
 */
package at.oem.ekey.gui.screens.homeviewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	
	protected List<ViewPagerFragment> fragments;
	
	private int mCount;
	
	public void setCount(int count){		
		// Counts outside 1 to 10 are ignored; a count in that range makes the pager refresh.
		if(count > 0 && count <= 10){
			mCount = count;
			notifyDataSetChanged();
	    }
	}
	
	public ViewPagerAdapter(FragmentManager fm, List<ViewPagerFragment> fragment) {
		super(fm);
		fragments = fragment;
		mCount = fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position).getFragment();
	}

	@Override
	public int getCount() {
		return mCount;
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		return fragments.get(position).getFragmentTitle().toUpperCase();
	}
}
