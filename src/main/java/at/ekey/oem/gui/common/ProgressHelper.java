/*
 * Reference-counts running operations and shows an indeterminate progress indicator while the
 * count is above zero. mRootContext must be set before init(), which requests the window feature
 * and looks up a setSupportProgressBarIndeterminateVisibility(boolean) method by reflection. Each
 * start or stop adjusts the count and refreshes the indicator. The refresh goes to a custom view
 * if one is set, otherwise through the found method or the framework's own call.
 */
package at.ekey.oem.gui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

public class ProgressHelper
{
	private int		mProgressCount;
	private Method	mSetSupportProgress;
	private View	mCustomView;

	Activity mRootContext;

	@SuppressLint("InlinedApi")
	void init()
	{
		// requestWindowFeature only works before the activity's content is set, so init has to run
		// early.
		mRootContext.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		try
		{
			mSetSupportProgress = mRootContext.getClass().getMethod("setSupportProgressBarIndeterminateVisibility",
					Boolean.TYPE);
		}
		catch (NoSuchMethodException e)
		{
			Log.w(ProgressHelper.class.getName(), "Could not find support name for action bar progress", e);
		}

		updateProgressBarVisibility();
	}

	public void setCustomView(View v)
	{
		mCustomView = v;
	}

	/**
	 * Start custom progress bar.
	 */
	public void startInProgress()
	{
		mProgressCount++;
		updateProgressBarVisibility();
	}

	/**
	 * Stop custom progress bar.
	 */
	public void stopInProgress()
	{
		// Example: two starts and one stop leave the count at 1, so the indicator stays visible;
		// an extra stop is clamped to 0.
		mProgressCount--;
		if (mProgressCount < 0)
		{
			mProgressCount = 0;
			Log.w(ProgressHelper.class.getName(), "Progress count less than zero");
		}

		updateProgressBarVisibility();
	}

	void updateProgressBarVisibility()
	{
		final boolean inProgress = (mProgressCount != 0);
		if (mCustomView == null)
		{
			if (mSetSupportProgress != null)
			{
				try
				{
					mSetSupportProgress.invoke(mRootContext, inProgress);
				}
				catch (Exception e)
				{
					Log.w(ProgressHelper.class.getName(), "Could not set progress", e);
				}
			}
			else
			{
				mRootContext.setProgressBarIndeterminateVisibility(inProgress);
			}
		}
		else
		{
			// With a custom view, the window indicator is always hidden so that only the view
			// shows progress.
			mRootContext.setProgressBarIndeterminateVisibility(false);
			mCustomView.setVisibility((!inProgress) ? View.GONE : View.VISIBLE);
		}
	}

	public void reset()
	{
		mProgressCount = 0;
		updateProgressBarVisibility();
	}
}
