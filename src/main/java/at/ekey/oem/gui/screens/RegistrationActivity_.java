/*
 * The activity class actually started for registration, built on RegistrationActivity. After each
 * setContentView it binds the test button and serial text view and attaches click listeners. Taps
 * on the serial field or its background go to onSerialNumberClicked, the test button to
 * bttestClicked and the login button to loginClicked. afterViews then runs. login, showToast and
 * onBlueoothError are posted to a main thread handler and run later instead of inside the caller.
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
import android.widget.Button;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class RegistrationActivity_
	extends RegistrationActivity
{

	/**
	 * Created with the activity on the main thread, so every posted runnable runs there.
	 */
	private Handler handler_ = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		init_(savedInstanceState);
		// The progress helper is created before the parent's onCreate; the layout is set after it,
		// which triggers the view binding below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
	}

	private void init_(Bundle savedInstanceState) {
		mProgressHelper = ProgressHelper_.getInstance_(this);
	}

	private void afterSetContentView_() {
		// Fields are bound by id; a view missing from the layout leaves its field null and its
		// listener unattached because of the null checks.
		mBtnBtTest = ((Button) findViewById(R.id.activity_registration_btnbttest));
		mSerialnumber = ((TextView) findViewById(R.id.activity_registration_edittext));
		{
			// The background and the text field both open device discovery, so the whole field
			// area responds to a tap.
			View view = findViewById(R.id.activity_registration_bg_edittext);
			if (view!= null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RegistrationActivity_.this.onSerialNumberClicked();
					}
				});
			}
		}
		{
			View view = findViewById(R.id.activity_registration_edittext);
			if (view!= null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RegistrationActivity_.this.onSerialNumberClicked();
					}
				});
			}
		}
		{
			View view = findViewById(R.id.activity_registration_btnbttest);
			if (view!= null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RegistrationActivity_.this.bttestClicked();
					}
				});
			}
		}
		{
			View view = findViewById(R.id.activity_registration_btnlogin);
			if (view!= null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RegistrationActivity_.this.loginClicked();
					}
				});
			}
		}
		((ProgressHelper_) mProgressHelper).afterSetContentView_();
		// Runs last because afterViews uses mBtnBtTest and mSerialnumber, which are only bound
		// above.
		afterViews();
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
		// On SDK versions below 5 a first back press calls onBackPressed, which here moves the
		// task back; the event is then still passed on.
		if (SdkVersionHelper.getSdkInt() < 5
			&& keyCode == KeyEvent.KEYCODE_BACK
			&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	public static RegistrationActivity_.IntentBuilder_ intent(Context context) {
		return new RegistrationActivity_.IntentBuilder_(context);
	}

	/**
	 * Called from the login click, this posts the real login so it runs after the click handler
	 * returns; a RuntimeException from it is logged rather than thrown.
	 */
	@Override
	public void login() {
		handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
					RegistrationActivity_.super.login();
				} catch (RuntimeException e) {
					Log.e("RegistrationActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
	}

	@Override
	public void showToast(final String message) {
		// Lets callbacks from any thread show a toast on the main thread.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
					RegistrationActivity_.super.showToast(message);
				} catch (RuntimeException e) {
					Log.e("RegistrationActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
	}

	@Override
	public void onBlueoothError(final Exception ex) {
		// Bluetooth errors are handled on the main thread; a RuntimeException thrown while
		// handling them is only logged.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
					RegistrationActivity_.super.onBlueoothError(ex);
				} catch (RuntimeException e) {
					Log.e("RegistrationActivity_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
	}

	/**
	 * Builds an explicit intent for this screen with no extras. startForResult falls back to a
	 * plain start for a non-Activity context, and then no result is delivered.
	 */
	public static class IntentBuilder_ {

		private Context context_;
		private final Intent intent_;

		public IntentBuilder_(Context context) {
			context_ = context;
			intent_ = new Intent(context, RegistrationActivity_.class);
		}

		public Intent get() {
			return intent_;
		}

		public RegistrationActivity_.IntentBuilder_ flags(int flags) {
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

	}

}
