/*
 * Shows three equal-width titles in a row, for the previous, current and next page of an attached
 * ViewPager, and refreshes them from the pager's adapter each time a page is selected. Nothing
 * appears until setViewPager is called, which moves this listener from any earlier pager to the
 * new one. A tap on a title moves the pager by that title's offset. The mPagingEnabled flag blocks
 * these taps on its own; it is separate from the pager's swipe switch.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Title strip above a ViewPager: the title of the current page between those of its neighbours.
 * Tapping a neighbour's title turns to that page, unless paging is switched off.
 */
public class CustomTitlePageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private boolean mPagingEnabled = true;
    private final TextView mPrevious;
    private final TextView mCurrent;
    private final TextView mNext;

    public CustomTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The offsets -1, 0 and 1 are added to the current item when a title is tapped, so tapping
        // the centre title selects the same page again.
        mPrevious = addTitle(Gravity.START, -1);
        mCurrent = addTitle(Gravity.CENTER, 0);
        mNext = addTitle(Gravity.END, 1);
    }

    private TextView addTitle(int gravity, final int offset) {
        TextView title = new TextView(getContext());
        title.setGravity(gravity);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPagingEnabled && mViewPager != null) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + offset);
                }
            }
        });
        // A width of 0 with weight 1 gives each of the three titles a third of the row.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return title;
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the old pager so that its page changes no longer rewrite these titles.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // viewPager is used here without a null check, so it must not be null.
        mViewPager.addOnPageChangeListener(this);
        // Fills the titles at once, because onPageSelected only fires on a later change.
        updateTitles();
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    private void updateTitles() {
        PagerAdapter adapter = mViewPager.getAdapter();
        int current = mViewPager.getCurrentItem();
        mPrevious.setText(getTitle(adapter, current - 1));
        mCurrent.setText(getTitle(adapter, current));
        mNext.setText(getTitle(adapter, current + 1));
    }

    private CharSequence getTitle(PagerAdapter adapter, int position) {
        // A missing adapter or an out-of-range position gives an empty title. For example, on page
        // 0 of 3 the previous title asks for position -1 and shows "".
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return "";
        }
        return adapter.getPageTitle(position);
    }

    @Override
    public void onPageSelected(int position) {
        // Titles are refreshed only when a page is selected; the scroll callbacks below are left
        // empty.
        updateTitles();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
