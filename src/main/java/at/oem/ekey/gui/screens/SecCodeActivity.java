/*
 * Screen where the user types a security code for the device named by the launching intent's data
 * URI. It sends the code to the hardware service to log in, and on success returns that URI as the
 * activity result. The Next button starts disabled and is switched by the code field's length
 * listener, so a login only starts from a code of at least four digits. A six-character code
 * finishes at once, and any other length goes through the secure-code dialog first. Failures clear
 * the field and show a message dialog for each known error type.
 */
package at.oem.ekey.gui.screens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import at.oem.ekey.R;
import at.oem.ekey.data.BtDevice;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.gui.base.BaseActivity;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.gui.widgets.SecureTextField;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultDeviceHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWServiceManager;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sec_code)
public class SecCodeActivity extends BaseActivity {

	@ViewById(R.id.activity_sec_code_btnnext)
	Button mBtnNext;

	@ViewById(R.id.activity_sec_code_securetv1)
	SecureTextField mSecureTextfield;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before the base onCreate so it is in place before any layout is
		// inflated.
		setWithDividerTheme(BundleSettings.getCompany());
		super.onCreate(savedInstanceState);
		useActionBarLogoOnly();
	}

	@Override
	public void onBackPressed() {
		// The serial number is compared as a string. Any value other than "-1" sends the whole
		// task to the background instead of closing this screen, so back never leaves the code
		// entry once a device is set.
		if (!BundleSettings.getSerialnumber().equals("-1")) {
			// only move the app to the background if a serialnumber has been set
			moveTaskToBack(true);
		}else{
			super.onBackPressed();
		}
	}

	@AfterViews
	void afterViews() {
		mBtnNext.setEnabled(false);
		// With a minimum of four, onEnoughCodeChecked fires once four digits are entered and
		// onNotEnoughCode fires when the count drops below that again.
		mSecureTextfield.setMinLength(4);
		mSecureTextfield.setOnEnoughCodeListener(new SecureTextField.OnEnoughCodenumbersListener() {

			@Override
			public void onEnoughCodeChecked() {
				mBtnNext.setEnabled(true);
			}

			@Override
			public void onNotEnoughCode() {
				mBtnNext.setEnabled(false);
			}
		});
	}

	/**
	 * The View parameter lets a layout bind this as an onClick handler; the dialog has only an OK
	 * button and no callbacks.
	 */
	public void showInfoDialog(View v) {
		Dialogs.showTextOnlyDialog(SecCodeActivity.this, getString(R.string.dialog_title_info), getString(R.string.dialog_textonly_message_couplingcode), null, null, getString(R.string.ok), null);
	}

	@Click(R.id.activity_sec_code_btnnext)
	void nextClicked() {
		checkCode();
	}

	private void checkCode() {
		final String secureCode = mSecureTextfield.getSecureCode();
		// getData() must be non-null here. The URI string identifies the device for loginSecCode
		// and is copied unchanged into the result intent.
		String dataString = getIntent().getData().toString();
		final Intent resultIntent = new Intent();
		resultIntent.setData(Uri.parse(dataString));
		HWServiceManager.getInstance().loginSecCode(dataString, secureCode,
				new ResultDeviceHandler() {
					@Override
					protected void onResult(final BtDevice device) {
						// Exactly six characters returns immediately. A four- or five-digit code
						// first shows the secure-code dialog, and the result is only set when that
						// dialog's handler is called.
						if (secureCode.length() == 6) {
							setResult(Activity.RESULT_OK, resultIntent);
							finish();
						} else {
							Dialogs.showSecurecodeDialog(SecCodeActivity.this, false, true, false, new ResultVoidHandler() {
								@Override
								protected void onResult(Void result) {
									setResult(Activity.RESULT_OK, resultIntent);
									finish();
								}
							});
						}
					}

					@Override
					protected void onError(Exception e) {
						super.onError(e);
						boolean handled = false;
						// The field is cleared for every error, including Bluetooth ones, so a
						// retry always starts from an empty code.
						mSecureTextfield.clear();
						// Bluetooth errors go to handleBtError, and the hardware error types are
						// checked only when it returns false. Anything not matched there falls
						// through to handleUnknownError.
						if (!handleBtError(e)) {
							if (e instanceof HWException) {
								HWException e2 = (HWException) e;
								if ((e2).getErrorType() == HWExceptionEnum.AccessDenied) {
									handled = true;
									Dialogs.showTextOnlyDialog(SecCodeActivity.this, getString(R.string.error),
											getString(R.string.dialog_textonly_message_invalidcode), null, null,
											getString(R.string.ok), null);
								}
								else if ((e2).getErrorType() == HWExceptionEnum.AccessBlocked) {
									handled = true;
									Dialogs.showTextOnlyDialog(SecCodeActivity.this, getString(R.string.error),
											getString(R.string.dialog_textonly_message_codeoftenwrong), null, null,
											getString(R.string.ok), null);
								}
								else if ((e2).getErrorType() == HWExceptionEnum.AccessProtected) {
									handled = true;
									Dialogs.showTextOnlyDialog(SecCodeActivity.this, getString(R.string.error),
											getString(R.string.dialog_textonly_message_accessprotected), null, null,
											getString(R.string.ok), null);
								}
								else if ((e2).getErrorType() == HWExceptionEnum.PairControlUnitFirst) {
									handled = true;
									Dialogs.showTextOnlyDialog(SecCodeActivity.this, getString(R.string.error),
											getString(R.string.dialog_textonly_message_paircontrolunit), null, null,
											getString(R.string.ok), null);
								}
								else if ((e2).getErrorType() == HWExceptionEnum.EnterCodeOnControlUnit) {
									handled = true;
									Dialogs.showTextOnlyDialog(SecCodeActivity.this, getString(R.string.error),
											getString(R.string.dialog_textonly_message_entercodecontrolunit), null, null,
											getString(R.string.ok), null);
								}
							}
							if (!handled) {
								handleUnknownError(e);
							}
						}
					}
				});
	}

}
