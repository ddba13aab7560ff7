/*
 * The activity class the app actually starts, built on MainTabActivity. It reads the code-entered
 * flag from the intent before the parent's onCreate, sets the layout, and hooks the progress
 * helper after every setContentView. Toasts and Bluetooth error handling are posted to a main
 * thread handler. A static builder creates intents for this screen.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class MainTabActivity_
	extends MainTabActivity
{

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private Handler handler_ = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, which reads mIsCodeEntered to pick the startup route.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
	}

	private void init_(Bundle savedInstanceState) {
		injectExtras_();
		mProgressHelper = ProgressHelper_.getInstance_(this);
	}

	/**
	 * The progress helper is told about the content each time it is replaced, through every
	 * setContentView overload.
	 */
	private void afterSetContentView_() {
		((ProgressHelper_) mProgressHelper).afterSetContentView_();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		afterSetContentView_();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		afterSetContentView_();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		afterSetContentView_();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On SDK versions below 5 a first back press calls onBackPressed by hand; the event is
		// still passed to the parent afterwards.
		if (SdkVersionHelper.getSdkInt() < 5
			&& keyCode == KeyEvent.KEYCODE_BACK
			&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	public static MainTabActivity_.IntentBuilder_ intent(Context context) {
		return new MainTabActivity_.IntentBuilder_(context);
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		// With no extras, no key, or a value of the wrong type, mIsCodeEntered keeps its false
		// default; the cast failure is only logged.
		if (extras_!= null) {
			if (extras_.containsKey("at.bluesource.ekey.maintabact_codeentered")) {
				try {
					mIsCodeEntered = ((Boolean) extras_.get("at.bluesource.ekey.maintabact_codeentered"));
				} catch (ClassCastException e) {
					Log.e("MainTabActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
				}
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		// A newly set intent refreshes mIsCodeEntered, but onCreate's routing is not run again.
		super.setIntent(newIntent);
		injectExtras_();
	}

	@Override
	public void onBlueoothError(final Exception ex) {
		// Defers the parent's handling to the main thread; a RuntimeException inside it is logged
		// instead of thrown.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
					MainTabActivity_.super.onBlueoothError(ex);
				} catch (RuntimeException e) {
					Log.e("MainTabActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
	}

	@Override
	public void showToast(final String message) {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
					MainTabActivity_.super.showToast(message);
				} catch (RuntimeException e) {
					Log.e("MainTabActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
	}

	/**
	 * Wraps an explicit intent for this activity. startForResult falls back to a plain start when
	 * the context is not an Activity, and then no result comes back.
	 */
	public static class IntentBuilder_ {

		private Context context_;
		private final Intent intent_;

		public IntentBuilder_(Context context) {
			context_ = context;
			intent_ = new Intent(context, MainTabActivity_.class);
		}

		public Intent get() {
			return intent_;
		}

		public MainTabActivity_.IntentBuilder_ flags(int flags) {
			intent_.setFlags(flags);
			return this;
		}

		public void start() {
			context_.startActivity(intent_);
		}

		public void startForResult(int requestCode) {
			if (context_ instanceof Activity) {
				((Activity) context_).startActivityForResult(intent_, requestCode);
			} else {
				context_.startActivity(intent_);
			}
		}

		/**
		 * Sets the extra that injectExtras_ reads into mIsCodeEntered.
		 */
		public MainTabActivity_.IntentBuilder_ mIsCodeEntered(boolean mIsCodeEntered) {
			intent_.putExtra("at.bluesource.ekey.maintabact_codeentered", mIsCodeEntered);
			return this;
		}

	}

}
