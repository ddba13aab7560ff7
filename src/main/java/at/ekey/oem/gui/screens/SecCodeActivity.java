/*
 * Collects a security code for the unit whose serial number comes in the launching intent's data
 * URI, and sends it with that serial number to the hardware service to log in. The next button
 * stays disabled until the text field reports at least four digits. A successful login returns
 * RESULT_OK with the serial number as data, in some cases only after a further dialog. A failed
 * login clears the field, and each known hardware error type gets its own message dialog. The view
 * fields and the call to afterViews are supplied by the subclass once the layout is set.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import at.ekey.oem.R;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.gui.widgets.SecureTextField;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

public class SecCodeActivity extends BaseActivity {

    /**
     * Assigned by SecCodeActivity_ from the layout; null until its setContentView has run.
     */
    SecureTextField mSecureTextfield;

    Button mBtnNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it is in place before base setup and the subclass's
        // setContentView.
        setWithDividerTheme(BundleSettings.getCompany());
        super.onCreate(savedInstanceState);
        useActionBarLogoOnly();
    }

    /**
     * When a serial number is set, back sends the app to the background instead of leaving this screen
     */
    @Override
    public void onBackPressed() {
        if(!BundleSettings.getSerialnumber().equals("-1")) {
            // The activity is not finished here, so no result reaches the caller and the screen
            // remains in the task.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Called by the subclass after both view fields are bound, so they are not null here.
     */
    void afterViews() {
        mBtnNext.setEnabled(false);
        mSecureTextfield.setMinLength(4);

        // The field drives the button's state: with a minimum of four, typing the fourth digit
        // enables next and going below four disables it again.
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

    public void showInfoDialog(View view) {
        Dialogs.showTextOnlyDialog(this, getString(R.string.dialog_title_info),
                getString(R.string.dialog_textonly_message_couplingcode), null,
                null, getString(R.string.ok), null);
    }

    /**
     * Reached through the click listener that SecCodeActivity_ attaches to the next button.
     */
    void nextClicked() {
        checkCode();
    }

    private void checkCode() {
        // Read once before the asynchronous call; being final, both callbacks see the code as it
        // was entered, even though onError later clears the field.
        final String secureCode = mSecureTextfield.getSecureCode();
        // The caller must put the unit's serial number in the intent data; a missing data URI throws
        // here.
        String serialNumber = getIntent().getData().toString();

        final Intent resultIntent = new Intent();
        // The serial number is echoed back so the caller can tell which device the result belongs to.
        resultIntent.setData(Uri.parse(serialNumber));

        // Asynchronous: exactly one of onResult or onError below decides whether the screen
        // finishes.
        HWServiceManager.getInstance().loginSecCode(serialNumber, secureCode,
                new ResultDeviceHandler() {
                    @Override
                    protected void onResult(BtDevice device) {
                        // Any code shorter than six digits triggers the securecode dialog first
                        if (secureCode.length() == 6) {
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } else {
                            Dialogs.showSecurecodeDialog(SecCodeActivity.this, false,
                                    true, false, new ResultVoidHandler() {
                                @Override
                                protected void onResult(Void result) {
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }
                            }
                            );
                        }

                    }

                    @Override
                    protected void onError(Exception ex) {
                        super.onError(ex);

                        // Clearing after the base handling leaves an empty field for a new
                        // attempt.
                        mSecureTextfield.clear();

                        // The hardware error types are examined only when handleBtError returns
                        // false.
                        if (!handleBtError(ex)) {
                            if (ex instanceof HWException) {
                                HWException exc = (HWException) ex;

                                // Five error types each map to a fixed message with an OK button;
                                // any other HWException falls through to handleUnknownError.
                                if (exc.getErrorType() == HWExceptionEnum.AccessDenied) {
                                    Dialogs.showTextOnlyDialog(SecCodeActivity.this,
                                            getString(R.string.error),
                                            getString(R.string.dialog_textonly_message_invalidcode),
                                            null, null, getString(R.string.ok), null);
                                } else if (exc.getErrorType() == HWExceptionEnum.AccessBlocked) {
                                    Dialogs.showTextOnlyDialog(SecCodeActivity.this,
                                            getString(R.string.error),
                                            getString(
                                                    R.string.dialog_textonly_message_codeoftenwrong),
                                            null, null, getString(R.string.ok), null);
                                } else if (exc.getErrorType() == HWExceptionEnum.AccessProtected) {
                                    Dialogs.showTextOnlyDialog(SecCodeActivity.this,
                                            getString(R.string.error),
                                            getString(
                                                    R.string.dialog_textonly_message_accessprotected),
                                            null, null, getString(R.string.ok), null);
                                } else if (exc.getErrorType() ==
                                        HWExceptionEnum.PairControlUnitFirst) {
                                    Dialogs.showTextOnlyDialog(SecCodeActivity.this,
                                            getString(R.string.error),
                                            getString(
                                                    R.string.dialog_textonly_message_paircontrolunit),
                                            null, null, getString(R.string.ok), null);
                                } else if (exc.getErrorType() ==
                                        HWExceptionEnum.EnterCodeOnControlUnit) {
                                    Dialogs.showTextOnlyDialog(SecCodeActivity.this,
                                            getString(R.string.error),
                                            getString(
                                                    R.string.dialog_textonly_message_entercodecontrolunit),
                                            null, null, getString(R.string.ok), null);
                                } else {
                                    handleUnknownError(ex);
                                }
                            } else {
                                // Exceptions that are not HWException have no specific message.
                                handleUnknownError(ex);
                            }
                        }
                    }
                }
        );
    }
}
