/*
 * Robolectric tests of the administration pager. They check which page each administration entry
 * opens, which neighbour titles the title strip shows, and that swiping does nothing while the
 * user search is open. Pages are read from the activity's mPager, and swipes are built as raw
 * touch sequences.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import at.ekey.oem.gui.screens.HomeViewPagerActivity_;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdministrationPagerTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void opensOnThePageTheEntryAsksForWithItsTitles() {
		app.pair().tap("Administration").tap("System status");

		// Page 2 is showing, so only its own title and page 1's title are expected; page 0's title
		// must not appear.
		assertEquals(2, page());
		assertTrue(app.host.shows("SYSTEM STATUS"));
		assertTrue(app.host.shows("ACCESS SETTINGS"));
		assertFalse(app.host.shows("USER MANAGEMENT"));

		app.host.back().tap("Access settings");
		// Page 1 has a neighbour on each side, so both other titles show.
		assertEquals(1, page());
		assertTrue(app.host.shows("USER MANAGEMENT"));
		assertTrue(app.host.shows("SYSTEM STATUS"));
	}

	@Test
	public void swipingChangesPagesExceptWhileTheUserSearchIsOpen() {
		app.pair().tap("Administration").tap("User management");
		View pager = ((HomeViewPagerActivity_) app.host.current()).mPager;

		// With the search open, paging is off, so the swipe below must leave the pager on page 0.
		app.host.tap("menu_userlist_search");
		swipeLeft(pager);
		assertEquals(0, page());

		// After this tap the test expects swiping to work again.
		app.host.tap("custom_searchbar_linearlayout");
		swipeLeft(pager);
		assertEquals(1, page());
		assertTrue(app.host.shows("SYSTEM STATUS"));
	}

	private int page() {
		return ((HomeViewPagerActivity_) app.host.current()).mPager.getCurrentItem();
	}

	/** A finger's drag from the right edge to the left one. */
	private void swipeLeft(View pager) {
		assertTrue(pager.getWidth() > 0);
		long start = SystemClock.uptimeMillis();
		// Drags at mid-height from 90% to 10% of the width in ten moves 20 ms apart, then lifts at
		// 220 ms. For a width of 1000 that starts at 900 and moves 80 pixels a step to 100.
		float y = pager.getHeight() / 2f;
		float from = pager.getWidth() * 0.9f;
		float to = pager.getWidth() * 0.1f;
		pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, to, y, 0));
		// Lets the page change finish before page() reads the current item.
		app.host.settle();
	}
}
