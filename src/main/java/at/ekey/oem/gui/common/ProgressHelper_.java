/*
 * Subclass, created through getInstance_(context), that binds ProgressHelper to an activity and
 * sends every visibility update through a Handler. The Handler belongs to the thread that
 * constructs the object, so updates run on that thread's looper, which is the UI thread when the
 * object is built there. rebind switches the context and runs init again.
 */
package at.ekey.oem.gui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class ProgressHelper_
	extends ProgressHelper
{

	private Handler handler_ = new Handler();
	private Context context_;
	
	private ProgressHelper_(Context context) {
		context_ = context;
		init_();
	}

	public void afterSetContentView_() {
	}

	public View findViewById(int id) {
		return ((Activity) context_).findViewById(id);
	}

	private void init_() {
		if (context_ instanceof Activity) {
			Activity activity = ((Activity) context_);
		}
		if (context_ instanceof Activity) {
			// mRootContext changes only when the context is an Activity.
			mRootContext = (Activity) context_;
		}
		init();
	}

	public static ProgressHelper_ getInstance_(Context context) {
		return new ProgressHelper_(context);
	}

	/**
	 * The mRootContext is changed, need to call {@link #init} again.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	/**
	 * A append of {@link #updateProgressBarVisibility} that must be run in the UI thread.
	 */
	@Override
	public void updateProgressBarVisibility() {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Runtime exceptions from the posted update are logged rather than rethrown,
					// so they do not propagate to the looper.
					ProgressHelper_.super.updateProgressBarVisibility();
				} catch (RuntimeException e) {
					Log.e("ProgressHelper_", "A runtime exception was thrown while executing " + "code in a runnable", e);
				}

			}
		});
	}
}
