/*
 * A ViewPager that ignores all touch input while paging is off, so a swipe can neither start nor
 * continue a page change. setCurrentItem still works.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off, e.g. while the user search is open.
 */
public class CustomViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both touch methods are blocked: the pager neither takes gestures from its children nor
        // scrolls on its own touches.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
