/*
 * Lock screen that asks for the app code. The next button stays disabled until the secure field
 * reports enough digits, and a click compares the entry with the stored code. A match opens
 * MainTabActivity_ with an extra flag marking the code as entered. A mismatch clears the field and
 * offers a reset, which, after confirmation, resets the app data and starts registration.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import at.ekey.oem.R;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.gui.widgets.SecureTextField;
import at.ekey.oem.hwservice.service.HWServiceManager;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * This is the Activity that checks a pincode entered by the user.<br>
 * Nextbtn is disabled till at least 4 numbers are entered.<br>
 * <br>
 * A next button clicked starts checkCode()
 */
@EActivity(R.layout.activity_app_code)
public class AppCodeActivity extends BaseActivity {
	
	@ViewById(R.id.activity_sec_code_securetv1)
	SecureTextField mSecureTextfield;
	@ViewById(R.id.activity_sec_code_btnnext)
	Button mBtnNext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, because a theme has to be in place before the
		// window content is created.
		setWithDividerTheme(BundleSettings.getCompany());
		super.onCreate(savedInstanceState);
		useActionBarLogoOnly();
	}
	
	@Override
	public void onBackPressed() {
		// With a serial number other than "-1", Back only sends the task to the background instead
		// of finishing this screen; otherwise normal Back handling applies.
		if (!BundleSettings.getSerialnumber().equals("-1"))
			this.moveTaskToBack(true);
		else
			super.onBackPressed();
	}
	
	@AfterViews
	void afterViews() {
		//update button regarding the entered numbers.
		mBtnNext.setEnabled(false);
		// The field reports enough code from 4 digits on, and the listener switches the button
		// both ways as digits are added or removed.
		mSecureTextfield.setMinLength(4);
		mSecureTextfield.setOnEnoughCodeListener(new SecureTextField.OnEnoughCodenumbersListener() {
			
			public void onNotEnoughCode() {
				mBtnNext.setEnabled(false);
			}
			
			public void onEnoughCodeChecked() {
				mBtnNext.setEnabled(true);
			}
		});
	}
	
	void resetAppCode() {
		Dialogs.showTextOnlyDialog(this,
				getString(R.string.dialog_textonly_title_resetcoupling),
				getString(R.string.dialog_textonly_message_resetcoupling),
				getString(R.string.cancel),
				null,
				getString(R.string.goon),
				new View.OnClickListener() {
					public void onClick(View v) {
						// App data is reset before the registration screen starts, so that screen
						// begins from the reset state.
						HWServiceManager.getInstance().resetAppData();
						RegistrationActivity_.intent(AppCodeActivity.this).start();
					}
				});
	}
	
	@Click(R.id.activity_sec_code_btnnext)
	void nextClicked() {
		checkCode();
	}
	
	/**
	 * This function compares the code enetered with the one in bundle settings.<br>
	 * If they are equal {@link MainTabActivity_} starts. Else the user is forced to try it again.
	 */
	private void checkCode() {
		String coderead = BundleSettings.getSecureAppCode();
		String enteredcode = mSecureTextfield.getSecureCode();
		// String.equals is an exact, case-sensitive match; for example, a stored 1234 and an
		// entered 01234 do not match.
		if (coderead.equals(enteredcode)) {
			Intent intent = new Intent(getApplicationContext(), MainTabActivity_.class);
			// CLEAR_TOP removes any activities above an existing MainTabActivity_ in its task;
			// NEW_TASK allows the start from the application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("at.bluesource.ekey.maintabact_codeentered", true);
			
			startActivity(intent);
		} else {
			// The field is cleared before the dialog, so the next try starts empty; the dialog's
			// first button leads to the reset confirmation, and the ok button only closes it.
			mSecureTextfield.clear();
			Dialogs.showTextOnlyDialog(this,
			getString(R.string.error),
			getString(R.string.dialog_textonly_message_invalidcode),
			getString(R.string.activity_home_settings_resetcoupling),
			new View.OnClickListener() {
				public void onClick(View v) {
					resetAppCode();
				}
			},
			getString(R.string.ok),
			null);
		}
	}
	
	/**
	 * Public and taking a View, which is the signature a layout's android:onClick attribute needs.
	 */
	public void showInfoDialog(View v)
	{
		Dialogs.showTextOnlyDialog(this,
				getString(R.string.dialog_title_info),
				getString(R.string.dialog_textonly_message_appcode),
				null,
				null,
				getString(R.string.ok),
				null);
		
	}
}
