/*
 * Reference-counted indeterminate progress indicator for one activity. Each start raises a
 * counter, each stop lowers it but not below zero, and the indicator shows while the count is
 * non-zero. It is shown through a support progress method found by reflection, through the
 * platform progress bar, or through a custom view when one is set. init has to run before the
 * activity's content is set, since it requests a window feature.
 */
package at.oem.ekey.gui.common;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import at.oem.ekey.R;

import com.actionbarsherlock.internal.ResourcesCompat;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import java.lang.reflect.Method;

@EBean
public class ProgressHelper
{
	@RootContext
	Activity mRootContext;
	
	private Method mSetSupportProgress;
	private int mProgressCount;
	private View mCustomView;
	
	@AfterInject
	void init()
	{
		// requestWindowFeature must be called before the activity's content is set, or the
		// platform throws.
		mRootContext.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		try
		{
			// The method is looked up on the activity's runtime class, so it is found only when
			// that class has a public method of this name; otherwise the field stays null and the
			// platform call is used.
			mSetSupportProgress = mRootContext.getClass().getMethod("setSupportProgressBarIndeterminateVisibility", boolean.class);
		}
		catch (NoSuchMethodException e)
		{
			Log.w(ProgressHelper.class.getName(), "Could not find support name for action bar progress", e);
		}
		updateProgressBarVisibility();
	}
	
	/**
	 * This view replaces the standard indeterminate progress bar when set.
	 */
	public void setCustomView(View customView)
	{
		mCustomView = customView;
	}
	
	/**
	 * Starts the progress.
	 */
	public void startInProgress()
	{
		++mProgressCount;
		updateProgressBarVisibility();
	}
	
	/**
	 * Stops the progress.
	 */
	public void stopInProgress()
	{
		// For example, at count 1 two stops give 1 to 0, then -1, which is clamped back to 0 with
		// a warning.
		--mProgressCount;
		if (mProgressCount < 0)
		{
			mProgressCount = 0;
			Log.w(ProgressHelper.class.getName(), "Progress count less than zero");
		}
		updateProgressBarVisibility();
	}
	
	@UiThread
	void updateProgressBarVisibility()
	{
		boolean show = mProgressCount != 0;
		// Nothing is changed when the narrow split action bar resource flag is true.
		if (!ResourcesCompat.getResources_getBoolean(mRootContext, R.bool.abs__split_action_bar_is_narrow))
		{
			if (mCustomView == null)
			{
				if (mSetSupportProgress != null)
				{
					try
					{
						mSetSupportProgress.invoke(mRootContext, show);
					}
					catch (Exception e)
					{
						Log.w(ProgressHelper.class.getName(), "Could not set progress", e);
					}
				}
				else
				{
					mRootContext.setProgressBarIndeterminateVisibility(show);
				}
			}
			else
			{
				// The platform spinner is hidden so only the custom view shows progress.
				mRootContext.setProgressBarIndeterminateVisibility(false);
				mCustomView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	public void reset()
	{
		mProgressCount = 0;
		updateProgressBarVisibility();
	}
}
