/*
 * Hosts an administration pager with three swipeable pages: UserFragment_, RelaysFragment_ and
 * FingerscanFragment_, each paired with a title for the page indicator. onCreate applies the
 * themed layout, sets up an up-navigation action bar and registers this activity as UserFragment's
 * edit/search-mode delegate. The pager itself is built later, in afterViews, once the views are
 * bound. While a page reports edit or search mode, swiping is switched off on both the pager and
 * the indicator.
 */
package at.ekey.oem.gui.screens;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import at.ekey.oem.R;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.base.BaseViewPagerActivity;
import at.ekey.oem.gui.screens.homeviewpager.CustomTitlePageIndicator;
import at.ekey.oem.gui.screens.homeviewpager.CustomViewPager;
import at.ekey.oem.gui.screens.homeviewpager.FingerscanFragment_;
import at.ekey.oem.gui.screens.homeviewpager.RelaysFragment_;
import at.ekey.oem.gui.screens.homeviewpager.UserFragment;
import at.ekey.oem.gui.screens.homeviewpager.UserFragment_;
import at.ekey.oem.gui.screens.homeviewpager.ViewPagerAdapter;
import at.ekey.oem.gui.screens.homeviewpager.ViewPagerFragment;
import at.ekey.oem.interfaces.delegate.IsInEditSearchMode;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;
import java.util.Vector;

@EActivity(R.layout.activity_home_viewpager)
public class HomeViewPagerActivity extends BaseViewPagerActivity implements
		IsInEditSearchMode {

	@ViewById(R.id.activity_home_viewpager_indicator)
	public CustomTitlePageIndicator mIndicator;

	@ViewById(R.id.activity_home_viewpager_pager)
	public CustomViewPager mPager;

	public ViewPagerAdapter mAdapter;

	@Extra("at.bluesource.ekey.viewpager_page_index")
	int mPageIndex = 0;
	
	@Override
	protected void onCreate(Bundle bundle) {
		// Called before super.onCreate, ahead of any content view being set.
		setWithDividerTheme(BundleSettings.getCompany());
		super.onCreate(bundle);
		useViewPagerActionBar();
		// The delegate is set statically on UserFragment, so this activity receives its
		// edit/search-mode calls.
		UserFragment.setDelegate(this);
	}

	@AfterViews
	protected void afterViews(){
		initViewpager();
	}
	/**
	 * Inits the Fragments in an Adapter for a ViewPager and Indicator
	 */
	private void initViewpager() {
		List<ViewPagerFragment> fragments = new Vector<ViewPagerFragment>();
		fragments.add(new ViewPagerFragment(Fragment.instantiate(this,
				UserFragment_.class.getName()), getResources().getString(
				R.string.title_usermgmt)));
		fragments.add(new ViewPagerFragment(Fragment.instantiate(this,
				RelaysFragment_.class.getName()), getResources().getString(
				R.string.title_accessmgmt)));
		fragments.add(new ViewPagerFragment(Fragment.instantiate(this,
				FingerscanFragment_.class.getName()), getResources().getString(
				R.string.title_fingerscan)));

		
		mAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
		mPager.setAdapter(mAdapter);
		// Only indices below the page count of 3 are applied; for example, 5 leaves the pager on
		// its first page.
		if(mPageIndex < fragments.size()){
			mPager.setCurrentItem(mPageIndex);
		}
		// Attached last, so the indicator sees an adapter that already holds the pages and the
		// chosen current page.
		mIndicator.setViewPager(mPager);
	}

	protected void useViewPagerActionBar() {
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.administration);
	}

	@Override
	public void isInEditSearchMode() {
		mPager.setPagingEnabled(false);
		mIndicator.setPagingEnabled(false);
	}

	@Override
	public void isNotInEditSearchMode() {
		mPager.setPagingEnabled(true);
		mIndicator.setPagingEnabled(true);
	}
}
