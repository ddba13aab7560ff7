/*
 * Static helpers that build, show and close the app's themed dialogs: secure code change,
 * text-only messages, enrollment animations, firmware progress, a loading spinner and a contact
 * photo chooser. Each show method inflates a layout, builds a CustomDialog through its Builder,
 * shows it, and only then wires the shared button bar through handleButtons, because the bar's
 * buttons are looked up inside the shown dialog. The most recent dialog of each kind is kept in a
 * static field, so the close and isShowing methods can reach it from anywhere. CustomDialog
 * applies the theme's tint colour to every view after it is shown.
 */
package at.ekey.oem.gui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultBitmapHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.ArrayList;
import java.util.Iterator;

public class Dialogs {

    /**
     * Each field holds only the most recent dialog of its kind; showing a new one replaces the
     * reference without dismissing the earlier dialog. This one is set by showSeekBarDialog and
     * cancelled by closeProgressDialog.
     */
    private static CustomDialog mProgressDialog;
    private static CustomDialog mVideoDialog;
    private static CustomDialog mSecureDialog;
    private static CustomDialog mLoadingDialog;
    private static CustomDialog mTextOnlyDialog;
    private static CustomDialog mImgChooserDialog;

    /**
     * Number of showLoadingDialog calls still waiting for a matching closeLoadingDialog; only the
     * call that finds it at 0 creates the spinner, and only the close that finds it below 2
     * cancels it.
     */
    private static int nrOfLoadingDialogs = 0;

    /**
     * Shows a dialog to change the appcode of the oem and/or admin code
     *
     * @param context             The calling context
     * @param canChangeHWCode     True if the hw code can be changed
     * @param canChangeAdminCode  True if the admin code can be changed
     * @param canChangeAppCode    True if the app code can be changed
     * @param onServiceResult     OnServiceResult Listener
     */
    public static void showSecurecodeDialog(final Context context, final boolean canChangeHWCode, final boolean canChangeAdminCode, final boolean canChangeAppCode, final ResultVoidHandler onServiceResult) {
        // User code, user-app code and hasUserCodeDefined are passed as false, so the user-code
        // row and switch stay hidden and the admin label falls to the security-code text in the
        // full overload.
        showSecurecodeDialog(context, canChangeHWCode, false, canChangeAdminCode, false, false, canChangeAppCode, onServiceResult);
    }

    /**
     * Shows a dialog to change the appcode of the oem and/or admin code
     *
     * @param context              The calling context
     * @param canChangeHWCode      True if the hw code can be changed
     * @param canChangeUserCode    True if the user code can be changed
     * @param canChangeAdminCode   True if the admin code can be changed
     * @param canChangeUserAppCode True if the user-app code can be changed
     * @param hasUserCodeDefined   True if the user code is defined
     * @param canChangeAppCode     True if the app code can be changed
     * @param onServiceResult      OnServiceResult Listener
     */
    public static void showSecurecodeDialog(final Context context, final boolean canChangeHWCode, final boolean canChangeUserCode, final boolean canChangeAdminCode, final boolean canChangeUserAppCode, final boolean hasUserCodeDefined, final boolean canChangeAppCode, final ResultVoidHandler onServiceResult) {
        // The theme given here is the one CustomDialog reads its tint colour from.
        final CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutInflater.inflate(R.layout.dialog_securecode, null);

        final TextView title = (TextView) dialogView.findViewById(R.id.dialog_securecode_title);
        final TextView textAppCode = (TextView) dialogView.findViewById(R.id.widget_securedialog_tvMessage);
        final TextView textHWCode = (TextView) dialogView.findViewById(R.id.widget_securedialog_tvMessage2);
        final TextView textEkeyCode = (TextView) dialogView.findViewById(R.id.widget_securedialog_tvMessage3);
        final TextView textUserCouplingCode = (TextView) dialogView.findViewById(R.id.widget_securedialog_tvMessage4);
        title.setText(R.string.dialog_secure_title);
        textAppCode.setText(R.string.dialog_secure_appcode);
        textHWCode.setText(R.string.dialog_secure_hwcode);
        // Labels depend on the flag combination: user+admin gives both coupling labels;
        // user+user-app only relabels the user row; user-app alone changes just the title; any
        // other case labels the admin row as the security code.
        if (canChangeUserCode && canChangeAdminCode) {
            textEkeyCode.setText(R.string.dialog_secure_admin_coupling_code);
            textUserCouplingCode.setText(R.string.dialog_secure_user_coupling_code);
        } else if (canChangeUserCode && canChangeUserAppCode) {
            textUserCouplingCode.setText(R.string.dialog_secure_user_coupling_code);
        } else if (canChangeUserAppCode) {
            title.setText(R.string.dialog_secure_change_user_app_code);
        } else {
            textEkeyCode.setText(R.string.dialog_secure_seccode);
        }

        final SecureTextField appCodeTextfield = (SecureTextField) dialogView.findViewById(R.id.widget_securedialog_securetv1);
        final SecureTextField hcTextfield = (SecureTextField) dialogView.findViewById(R.id.widget_securedialog_securetv2);
        final SecureTextField adminCouplingCodeTextfield = (SecureTextField) dialogView.findViewById(R.id.widget_securedialog_securetv3);
        final SecureTextField userCouplingCodeTextfield = (SecureTextField) dialogView.findViewById(R.id.widget_securedialog_securetv4);
        final Switch userCodeSwitch = (Switch) dialogView.findViewById(R.id.widget_security_dialog_usercode_switch);

        // Unchecking clears the user field and, if a user code already exists, enables Change so
        // that switching user mode off can be submitted. The switch state is written to
        // BundleSettings only when the device confirms the change, and the setChecked call below
        // also runs this listener.
        userCodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    userCouplingCodeTextfield.clear();
                    if (hasUserCodeDefined) {
                        getPositiveButton(mSecureDialog).setEnabled(true);
                    }
                }
            }
        });
        // The switch starts out reflecting whether a user code exists and is only usable then;
        // checkCodes enables it later once enough user-code digits are typed.
        userCodeSwitch.setChecked(hasUserCodeDefined);
        userCodeSwitch.setEnabled(hasUserCodeDefined);

        textAppCode.setVisibility(canChangeAppCode ? View.VISIBLE : View.GONE);
        appCodeTextfield.setVisibility(canChangeAppCode ? View.VISIBLE : View.GONE);

        // The HW row needs both HW and admin rights, and the user row and switch need both user
        // and admin rights, while the admin row depends on admin rights alone.
        final boolean visibilityHW = canChangeHWCode && canChangeAdminCode;
        textHWCode.setVisibility(visibilityHW ? View.VISIBLE : View.GONE);
        hcTextfield.setVisibility(visibilityHW ? View.VISIBLE : View.GONE);
        textEkeyCode.setVisibility(canChangeAdminCode ? View.VISIBLE : View.GONE);
        adminCouplingCodeTextfield.setVisibility(canChangeAdminCode ? View.VISIBLE : View.GONE);
        final boolean visibilityUserCode = canChangeUserCode && canChangeAdminCode;
        textUserCouplingCode.setVisibility(visibilityUserCode ? View.VISIBLE : View.GONE);
        userCouplingCodeTextfield.setVisibility(visibilityUserCode ? View.VISIBLE : View.GONE);
        userCodeSwitch.setVisibility(visibilityUserCode ? View.VISIBLE : View.GONE);

        // Minimum digits are 4 for the app code and 6 for each coupling code; the HW code is both
        // at least and at most 2 digits.
        appCodeTextfield.setMinLength(4);
        hcTextfield.setMinLength(2);
        adminCouplingCodeTextfield.setMinLength(6);
        userCouplingCodeTextfield.setMinLength(6);
        hcTextfield.setLength(2);

        final ArrayList<SecureTextField> textFieldList = new ArrayList<>();
        textFieldList.add(appCodeTextfield);
        textFieldList.add(adminCouplingCodeTextfield);
        textFieldList.add(userCouplingCodeTextfield);
        textFieldList.add(hcTextfield);

        // One listener is shared by all four fields, and both callbacks rerun checkCodes, so any
        // edit that crosses a field's minimum re-evaluates the whole dialog.
        final SecureTextField.OnEnoughCodenumbersListener listener = new SecureTextField.OnEnoughCodenumbersListener() {
            @Override
            public void onEnoughCodeChecked() {
                checkCodes();
            }

            @Override
            public void onNotEnoughCode() {
                checkCodes();
            }

            private void checkCodes() {
                // One valid field is enough to enable Change; the other fields may be empty or
                // only partly filled.
                if (appCodeTextfield.isValid() || hcTextfield.isValid() || adminCouplingCodeTextfield.isValid() || userCouplingCodeTextfield.isValid()) {
                    getPositiveButton(mSecureDialog).setEnabled(true);
                } else {
                    getPositiveButton(mSecureDialog).setEnabled(false);
                }

                // Reaching the minimum in the user field turns the switch on and enables it; for
                // example, typing the sixth digit checks it.
                if (userCouplingCodeTextfield.getAmountOfCodeNumbers() >= userCouplingCodeTextfield.getMinLength()) {
                    userCodeSwitch.setEnabled(true);
                    userCodeSwitch.setChecked(true);
                }
                // Falling below 6 digits while the switch is on and no user code existed before
                // turns the switch off and locks it again; the switch listener then also clears
                // the user field.
                if (userCouplingCodeTextfield.getAmountOfCodeNumbers() < userCouplingCodeTextfield.getMinLength() && userCodeSwitch.isChecked() && !hasUserCodeDefined) {
                    userCodeSwitch.setChecked(false);
                    userCodeSwitch.setEnabled(false);
                }
            }

            private boolean areTextFieldsValid(ArrayList<SecureTextField> textFieldList) {
                boolean isValid = false;

                boolean isEmpty = true;
                boolean isCompleteOrEmpty = true;
                boolean oneNotEmpty = false;

                for (SecureTextField tf : textFieldList) {
                    if (tf.getAmountOfCodeNumbers() >= 0) {
                        isEmpty = false;
                    }
                    if (!tf.isEmptyOrEnough()) {
                        isCompleteOrEmpty = false;
                    }
                    if (tf.isEnoughCode()) {
                        oneNotEmpty = true;
                    }
                }

                if(!isEmpty && isCompleteOrEmpty && oneNotEmpty){
                    isValid = true;
                }

                return isValid;
            }
        };

        // Focus starts in the admin field, and the soft-input mode set after create keeps the
        // keyboard open for it.
        adminCouplingCodeTextfield.setFocusable(true);
        adminCouplingCodeTextfield.requestFocus();
        hcTextfield.setOnEnoughCodeListener(listener);
        appCodeTextfield.setOnEnoughCodeListener(listener);
        adminCouplingCodeTextfield.setOnEnoughCodeListener(listener);
        userCouplingCodeTextfield.setOnEnoughCodeListener(listener);


        // create() returns the dialog the Builder already made, so mSecureDialog must be assigned
        // before the listeners above can reach its Change button.
        builder.setView(dialogView);
        mSecureDialog = builder.create();
        mSecureDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mSecureDialog.show();
        // Change goes in the ok slot and Cancel, with no listener, in the cancel slot; either
        // button dismisses the dialog after its listener has run.
        handleButtons(mSecureDialog, context.getString(R.string.change), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device call is skipped only when the admin, user and HW fields are all empty
                // and the switch is as it started. For example, entering only a new app code while
                // user mode stays as it was changes just the local app code.
                boolean needHWDeviceServiceUpdate = true;

                if (TextUtils.isEmpty(adminCouplingCodeTextfield.getSecureCode())
                        && TextUtils.isEmpty(userCouplingCodeTextfield.getSecureCode())
                        && TextUtils.isEmpty(hcTextfield.getSecureCode())) {
                    if(userCodeSwitch.isChecked() == hasUserCodeDefined){
                        needHWDeviceServiceUpdate = false;
                    }
                }

                // The app code is stored only locally and is never sent to the device. The caller
                // is told here only when no device call follows; otherwise the device result
                // reports back.
                if (!TextUtils.isEmpty(appCodeTextfield.getSecureCode())) {
                    BundleSettings.setSecureAppCode(appCodeTextfield.getSecureCode());
                    if(!needHWDeviceServiceUpdate && onServiceResult != null) {
                        onServiceResult.onServiceResult(null);
                    }
                }

                if(needHWDeviceServiceUpdate){
                    String ekeyCode = "";
                    String userCode = "";

                    // The user code sent is the typed code when it is valid and the switch is on,
                    // "0" when the switch is off, and empty when the switch is on but no valid new
                    // code was entered.
                    if(!TextUtils.isEmpty(userCouplingCodeTextfield.getSecureCode())
                            && userCouplingCodeTextfield.isValid()
                            && userCodeSwitch.isChecked()) {
                        userCode = userCouplingCodeTextfield.getSecureCode();
                    } else if(!userCodeSwitch.isChecked()) {
                        userCode = "0";
                    }

                    // Invalid admin or HW entries are cleared and sent as empty. This matters
                    // because onResult reads the fields again to decide which codes to persist.
                    if (adminCouplingCodeTextfield.isValid()) {
                        ekeyCode = adminCouplingCodeTextfield.getSecureCode();
                    } else {
                        adminCouplingCodeTextfield.clear();
                    }

                    String hc = "";
                    if (hcTextfield.isValid()) {
                        hc = hcTextfield.getSecureCode();
                    } else {
                        hcTextfield.clear();
                    }
                    // The admin, HW and user codes go to the device in one call; the outcome
                    // arrives asynchronously in onResult or onError.
                    HWServiceManager.getInstance().changeAppAndHWCode(ekeyCode, hc, userCode, new ResultVoidHandler() {
                        @Override
                        protected void onResult(Void result) {
                            // Only the codes that were sent are persisted on success, and secure
                            // user mode follows the switch: on keeps or sets a user code, off
                            // removed it.
                            if (!TextUtils.isEmpty(adminCouplingCodeTextfield.getSecureCode())) {
                                BundleSettings.setSecureDeviceCode(adminCouplingCodeTextfield.getSecureCode());
                            }
                            if (userCouplingCodeTextfield.isValid() && userCodeSwitch.isChecked()) {
                                BundleSettings.setSecureUserCode(userCouplingCodeTextfield.getSecureCode());
                            }
                            BundleSettings.setSecureUserModeEnabled(userCodeSwitch.isChecked());
                            if (onServiceResult != null) {
                                onServiceResult.onServiceResult(null);
                            }
                            Toast.makeText(context, R.string.dialog_secure_toast_appcode_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        protected void onError(Exception error) {
                            // An identical-code error resets the switch to its starting state and
                            // explains the clash. Any other error shows a generic failure, and the
                            // caller's handler is not called on any error.
                            if (error instanceof HWException) {
                                if (((HWException) error).getErrorType() == HWExceptionEnum.CodeIdentical) {
                                    userCodeSwitch.setChecked(hasUserCodeDefined);
                                    // Show error that user code and admin code are identical
                                    showTextOnlyDialog(context, context.getString(R.string.error), context.getString(R.string.error_user_code_equal_to_admin_code), null, null, context.getString(R.string.ok), null);
                                } else {
                                    showTextOnlyDialog(context, context.getString(R.string.error), context.getString(R.string.dialog_secure_message_appcode_failure), null, null, context.getString(R.string.ok), null);
                                }
                            } else {
                                showTextOnlyDialog(context, context.getString(R.string.error), context.getString(R.string.dialog_secure_message_appcode_failure), null, null, context.getString(R.string.ok), null);
                            }
                        }
                    });
                }
            }
        }, context.getString(R.string.cancel), null);
        // Change starts disabled until checkCodes finds a valid field; the lookup works only here,
        // after show() and handleButtons.
        getPositiveButton(mSecureDialog).setEnabled(false);
    }

    /**
     * Shows a dialog with a title, text and optional buttons
     *
     * @param context   The calling context
     * @param title     The title of the dialog
     * @param text      The text that is displayed
     * @param firstBtn  Text of button1
     * @param listener1 Listener of button1
     * @param secondBtn Text of button2
     * @param listener2 Listener of button2
     */
    public static void showTextOnlyDialog(final Context context, final String title, final String text, final String firstBtn, final View.OnClickListener listener1, final String secondBtn, final View.OnClickListener listener2) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutInflater.inflate(R.layout.dialog_textonly, null);
        final TextView textTitle = (TextView) dialogView.findViewById(R.id.dialog_textonly_title);
        final TextView textMessage = (TextView) dialogView.findViewById(R.id.dialog_textonly_tvMessage);

        textTitle.setText(title);
        textMessage.setText(text);

        builder.setView(dialogView);
        // Keeping the dialog in mTextOnlyDialog lets isOtherDialogShowing see it. Setting it
        // non-cancelable means back and outside touches do nothing, so only the buttons close it.
        mTextOnlyDialog = builder.create();
        mTextOnlyDialog.show();
        mTextOnlyDialog.setCancelable(false);
        // handleButtons takes the ok slot first, so secondBtn fills the ok button and firstBtn the
        // cancel button; with firstBtn null only one button shows and the separator is hidden.
        handleButtons(mTextOnlyDialog, secondBtn, listener2, firstBtn, listener1);

    }

    /**
     * Shows a dialog with videos
     *
     * @param context  The calling context
     * @param isRfid   True, when it's a RFID dialog
     * @param listener OnClickListener for cancel button
     */
    public static void showVideoDialog(Context context, boolean isRfid, View.OnClickListener listener) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView;
        // The flag picks both the layout and the bundled GIF asset: the finger animation by
        // default, the RFID animation when isRfid is true.
        if (!isRfid) {
            dialogView = layoutInflater.inflate(R.layout.dialog_finger_video, null);
            final TextView title = (TextView) dialogView.findViewById(R.id.dialog_finger_video_title);
            final ImageView imageView = (ImageView) dialogView.findViewById(R.id.dialog_finger_animation_view);
            Uri uri = Uri.parse("file:///android_asset/enrollment_finger.gif");
            // Glide loads the asset as an animated GIF and skips its disk cache; fitCenter scales
            // it into the view.
            RequestBuilder<GifDrawable> requestBuilder = Glide.with(context).asGif().diskCacheStrategy(DiskCacheStrategy.NONE);
            // The custom target restarts the GIF from its first frame each time a resource
            // arrives, so the animation always begins at the start; the resource is null when the
            // target is cleared.
            requestBuilder.load(uri).fitCenter().into(new ImageViewTarget<GifDrawable>(imageView) {
                @Override
                protected void setResource(GifDrawable resource) {
                    imageView.setImageDrawable(resource);
                    if (resource != null)
                        resource.startFromFirstFrame();

                }
            });
            title.setText(R.string.dialog_video_scanfinger);
            builder.setView(dialogView);
        } else {
            dialogView = layoutInflater.inflate(R.layout.dialog_rfid_video, null);
            final TextView title = (TextView) dialogView.findViewById(R.id.dialog_rfid_video_title);
            final ImageView imageView = (ImageView) dialogView.findViewById(R.id.dialog_rfid_animation_view);
            Uri uri = Uri.parse("file:///android_asset/enrollment_rfid.gif");
            RequestBuilder<GifDrawable> requestBuilder = Glide.with(context).asGif().diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.load(uri).fitCenter().into(new ImageViewTarget<GifDrawable>(imageView) {
                @Override
                protected void setResource(GifDrawable resource) {
                    imageView.setImageDrawable(resource);
                    if (resource != null)
                        resource.startFromFirstFrame();
                }
            });
            title.setText(R.string.dialog_video_scanrfid);
            builder.setView(dialogView);
        }

        // The dialog is non-cancelable with a single Cancel button, labelled through the
        // application object, that runs the caller's listener and then dismisses.
        mVideoDialog = builder.create();
        mVideoDialog.show();
        mVideoDialog.setCancelable(false);
        handleButtons(mVideoDialog, EkeyApplication.getApp().getString(R.string.cancel), listener, null, null);
    }

    /**
     * Close a progressdialog
     */
    public static void closeProgressDialog() {
        // Cancels the last seek-bar dialog; if none was ever shown, nothing happens.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }

    }

    /**
     * Close a loadingdialog
     */
    public static void closeLoadingDialog() {
        // The spinner is cancelled only when this close matches the last outstanding show. For
        // example, after two shows the count is 2: the first close leaves the spinner up and
        // lowers the count to 1, and the second cancels it and reaches 0.
        if (mLoadingDialog != null) {
            if(nrOfLoadingDialogs<2) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.cancel();
                }
            }
        }
        // The count never drops below zero, so extra closes are harmless.
        if(nrOfLoadingDialogs > 0){
            nrOfLoadingDialogs--;
        }
    }

    /**
     * Close a videodialog
     */
    public static void closeVideoDialog() {
        if (mVideoDialog != null) {
            mVideoDialog.cancel();
        }
    }

    /**
     * @return True if a loading dialog is open
     */
    public static boolean isLoadingDialogShowing() {
        // False when no loading dialog was ever created.
        return mLoadingDialog != null && mLoadingDialog.isShowing();
    }

    /**
     * Check whether a dialog is currently being shown for the Context
     * @param context
     * @return If a dialog is currently being shown
     */
    public static boolean isOtherDialogShowing(Context context) {
        // Each dialog's own getContext() is compared by reference with the given context. The
        // loading dialog is left out, so the spinner never blocks itself in showLoadingDialog.
        if(mProgressDialog != null && mProgressDialog.isShowing() && mProgressDialog.getContext() == context) {
            return true;
        }
        if(mVideoDialog != null && mVideoDialog.isShowing() && mVideoDialog.getContext() == context) {
            return true;
        }
        if(mTextOnlyDialog != null && mTextOnlyDialog.isShowing() && mTextOnlyDialog.getContext() == context) {
            return true;
        }
        if(mSecureDialog != null && mSecureDialog.isShowing() && mSecureDialog.getContext() == context) {
            return true;
        }
        if(mImgChooserDialog != null && mImgChooserDialog.isShowing() && mImgChooserDialog.getContext() == context) {
            return true;
        }
        return false;
    }
    /**
     * The caller drives the download progress through the returned SeekBar; the bar itself is
     * disabled so the user cannot drag it.
     */
    public static SeekBar showSeekBarDialog(Context context, String message, View.OnClickListener listener) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutInflater.inflate(R.layout.dialog_seekbar, null);
        final TextView textMessage = (TextView) dialogView.findViewById(R.id.dialog_seekbar_tvMessage);
        final TextView textTitle = (TextView) dialogView.findViewById(R.id.dialog_seekbar_title);
        final TextView textPercent = (TextView) dialogView.findViewById(R.id.dialog_seekbar_tvPercent);
        final SeekBar sbProgress = (SeekBar) dialogView.findViewById(R.id.dialog_seekbar_seek);
        sbProgress.setEnabled(false);
        textTitle.setText(R.string.dialog_seek_updatefirmware);
        textMessage.setText(context.getString(R.string.dialog_seek_downloadFirmware)+" "+message);
        textPercent.setText(sbProgress.getProgress()+"%");

        builder.setView(dialogView);
        mProgressDialog= builder.create();
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
        // The update button runs the caller's listener and then dismisses the dialog; the button
        // becomes usable only at full progress.
        handleButtons(mProgressDialog, context.getString(R.string.dialog_seek_updateDevice), listener, null, null);
        // A fresh SeekBar starts at 0, so the button begins disabled.
        if(sbProgress.getProgress() < 100) {
            getPositiveButton(mProgressDialog).setEnabled(false);
        }
        // Each progress change updates the percent text and the button, for example 57 shows "57%"
        // with the button disabled, and 100 enables it. The null check covers the case where the
        // button bar is not found.
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textPercent.setText(progress+"%");
                if (getPositiveButton(mProgressDialog) != null) {
                    if (progress < 100) {
                        getPositiveButton(mProgressDialog).setEnabled(false);
                    } else {
                        getPositiveButton(mProgressDialog).setEnabled(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return sbProgress;
    }

    /**
     * Shows a loadingdialog (cancelable = false)
     */
    public static void showLoadingDialog(Context context) {
        // When another dialog for this context is showing, the call returns without counting, so a
        // later closeLoadingDialog only lowers an already-low count, never below zero.
        if(Dialogs.isOtherDialogShowing(context))
            return;
        // Only the first outstanding request creates and shows the spinner; later ones just raise
        // the count.
        if(Dialogs.nrOfLoadingDialogs == 0) {
            final CustomDialog.Builder builder = new CustomDialog.Builder(context, R.style.BlackAlertDialogTheme);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = layoutInflater.inflate(R.layout.widget_progressdialog, null);
            builder.setView(dialogView);
            mLoadingDialog = builder.create();
            // Any exception from show() is printed and ignored, and the count still rises, so a
            // matching close is still expected.
            try {
                mLoadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLoadingDialog.setCancelable(false);
        }
        Dialogs.nrOfLoadingDialogs++;
    }

    /**
     * a picturechooser dialog for contact images
     */
    public static void showContactImgChooser(Activity activity, final ResultBitmapHandler onServiceResult) {
        // Reads every contact and, for each one with a PHOTO_ID, queries the data row with that
        // _ID for the photo blob and display name. Contacts without a photo are skipped. The query
        // needs the app to hold the contacts read permission.
        final Cursor c = activity
                .getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI, null, null, null,
                        null);
        final ArrayList<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
        while (c.moveToNext()) {
            final String pictureid = c.getString(c
                    .getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            if (pictureid != null) {
                final Cursor dataCursor = activity
                        .managedQuery(
                                ContactsContract.Data.CONTENT_URI,
                                new String[]{
                                        ContactsContract.CommonDataKinds.Photo.PHOTO,
                                        ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Data._ID
                                        + "=?", new String[]{pictureid}, null);
                if (dataCursor.moveToFirst()) {
                    final byte[] imgArray = dataCursor
                            .getBlob(dataCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                    final String name = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // decodeByteArray returns null for bytes it cannot decode, in which case the
                    // entry is still listed with a null image.
                    final Bitmap bmp = BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length);
                    contactInfos.add(new ContactInfo(name, bmp));
                }
            }
        }
        c.close();
        // When no contact has a photo, an error message with a single OK button is shown instead
        // of the list.
        if (!contactInfos.isEmpty()) {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            final ListView lv = new ListView(activity);
            lv.setBackgroundColor(activity.getResources().getColor(
                    R.color.white));
            lv.setCacheColorHint(activity.getResources().getColor(
                    R.color.white));

            // The layout resource is 0 because getView inflates the cell itself, reusing
            // convertView when the list recycles a row.
            final ArrayAdapter<ContactInfo> adapter = new ArrayAdapter<ContactInfo>(activity, 0, contactInfos) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ContactInfo cI = getItem(position);
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.cell_list_contacts, null);
                    }
                    final ImageView imageView = (ImageView) convertView.findViewById(R.id.cell_list_contacts_img);
                    imageView.setImageBitmap(cI.getImg());
                    final TextView name = (TextView) convertView.findViewById(R.id.cell_list_contacts_name);
                    name.setText(cI.getName());
                    return convertView;
                }
            };

            builder.setView(lv);
            mImgChooserDialog = builder.create();
            mImgChooserDialog.show();
            // Choosing a row hands that contact's bitmap to the handler and then dismisses the
            // chooser; the dialog has no button bar, so otherwise it closes only through
            // cancellation.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    onServiceResult.onServiceResult(adapter.getItem(position).getImg());
                    mImgChooserDialog.dismiss();
                }
            });
            lv.setAdapter(adapter);
        } else {
            showTextOnlyDialog(activity,
                    activity.getResources().getString(R.string.error),
                    activity.getResources().getString(
                            R.string.dialog_textonly_message_nocontactphotos),
                    null, null, "OK", null);
        }
    }

    /**
     * The first text/listener pair goes to the ok button and the second pair to the cancel button;
     * a null text leaves that button as the layout has it. Every wired button runs its listener
     * first and then dismisses the dialog, and the separator shows only when the cancel button is
     * used.
     */
    private static void handleButtons(final CustomDialog dialog, String okText, final View.OnClickListener okListener, String cancelText, final View.OnClickListener cancelListener) {
        final Button btnOk = (Button) dialog.findViewById(R.id.layout_dialogbuttons_ok);
        final Button btnCancel = (Button) dialog.findViewById(R.id.layout_dialogbuttons_cancel);
        final View separator = dialog.findViewById(R.id.layout_dialogbuttons_sep2);
        if (okText != null) {
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setText(okText);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (okListener != null) {
                        okListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        }
        if (cancelText != null) {
            separator.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(cancelText);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            separator.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the ok button of the inflated button bar, not the AlertDialog's built-in positive
     * button; the lookup finds nothing until the dialog has been shown.
     */
    private static Button getPositiveButton(AlertDialog dialog) {
        return (Button) dialog.findViewById(R.id.layout_dialogbuttons_ok);
    }

    private static Button getNegativeButton(AlertDialog dialog) {
        return (Button) dialog.findViewById(R.id.layout_dialogbuttons_cancel);
    }

    /**
     * A Custom Dialog that supports Tinting
     */
    public static class CustomDialog extends AlertDialog {

        /**
         * -1 means no tint, so a theme tint of opaque white (0xFFFFFFFF, which is -1 as an int) is
         * also treated as no tint.
         */
        private int mTint = -1;

        /**
         * Builds the dialog in its constructor, and create() always returns that same instance.
         * Only the setters overridden here reach the dialog; any other AlertDialog.Builder setter
         * configures the base builder, which create() never uses.
         */
        public static class Builder extends AlertDialog.Builder {
            private CustomDialog mDialog;

            public Builder(Context context) {
                super(context);
                mDialog = new CustomDialog(context);
            }

            public Builder(Context context, int theme) {
                // The theme reaches only the CustomDialog; the base builder gets the plain
                // context.
                super(context);
                mDialog = new CustomDialog(context, theme);
            }

            @Override
            public CustomDialog create() {
                return mDialog;
            }

            @Override
            public Builder setMessage(CharSequence message) {
                mDialog.setMessage(message);
                return this;
            }

            @Override
            public Builder setTitle(CharSequence title) {
                mDialog.setTitle(title);
                return this;
            }

            @Override
            public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
                mDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
                return this;
            }

            @Override
            public Builder setView(View view) {
                mDialog.setView(view);
                return this;
            }
        }

        public CustomDialog(Context context) {
            super(context);
            init();
        }

        public CustomDialog(Context context, int theme) {
            super(context, theme);
            init();
        }

        /**
         * This constructor skips init, so mTint stays -1 and show() applies no tint.
         */
        public CustomDialog(Context context, boolean cancelable,
                            OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        /**
         * Reads android:tint from the dialog's theme and falls back to -1 when the theme does not
         * set it.
         */
        private void init() {
            int[] array = {android.R.attr.tint};
            TypedArray tintAttrArray = getContext().getTheme().obtainStyledAttributes(
                    array);
            mTint = tintAttrArray.getColor(0, -1);
        }

        /**
         * The tint is applied after super.show() because the dialog's content views exist only
         * once it has been shown.
         */
        @Override
        public void show() {
            super.show();
            setTint(mTint);
        }

        /**
         * Sets the tint on every descendant of the dialog's content view, at any depth; -1 stores
         * the value but tints nothing.
         */
        public void setTint(int color) {
            mTint = color;
            if (mTint != -1) {
                Iterator<View> iterator = iterator(android.R.id.content);
                while (iterator.hasNext()) {
                    tintView(iterator.next(), mTint);
                }
            }
        }

        /**
         * SRC_ATOP paints the colour only where the drawable is already drawn, keeping its shape
         * and transparency. mutate() gives an ImageView's drawable its own state before it is
         * tinted, while other views have their background tinted.
         */
        private static void tintView(View view, int color) {
            if (view != null) {
                PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                if (view instanceof ImageView) {
                    Drawable drawable = ((ImageView) view).getDrawable();
                    if (drawable != null)
                        drawable.mutate().setColorFilter(color, mode);
                } else {
                    Drawable background = view.getBackground();
                    if (background != null) {
                        background.setColorFilter(color, mode);
                    }
                }
            }
        }

        /**
         * The view with the given id is cast to ViewGroup; if none is found, the ChildrenIterator
         * constructor throws.
         */
        public Iterator<View> iterator(int id) {
            return new ChildrenIterator<>((ViewGroup) findViewById(id));
        }

        /**
         * Collects all descendants once, at construction, in depth-first pre-order, so later
         * changes to the hierarchy are not seen. For example, a LinearLayout holding a TextView
         * and a Button yields LinearLayout, TextView, Button.
         */
        public static class ChildrenIterator<V extends View> implements
                Iterator<V> {
            ArrayList<V> mList;
            private int position;

            public ChildrenIterator(final ViewGroup rootElement) {
                super();
                if (rootElement == null) {
                    throw new RuntimeException(
                            "ChildrenIterator needs a Viewgroup != null to find its children");
                }
                init();
                findChildrenAndAddToList(rootElement, mList);
            }

            private void init() {
                mList = new ArrayList<>();
                position = 0;
            }

            @Override
            public boolean hasNext() {
                return position < mList.size();
            }

            @SuppressWarnings("unchecked")
            @Override
            public V next() {
                return mList.get(position++);
            }

            @Override
            public void remove() {
                mList.remove(--position);
            }

            /**
             * Adds each child before descending into it, which gives the parent-before-children
             * order the iterator hands out.
             */
            private void findChildrenAndAddToList(final ViewGroup rootElement,
                                                  ArrayList<V> list) {
                for (int i = 0; i < rootElement.getChildCount(); i++) {
                    final View currentChild = rootElement.getChildAt(i);
                    list.add((V) currentChild);
                    if (currentChild instanceof ViewGroup) {
                        findChildrenAndAddToList((ViewGroup) currentChild, list);
                    }
                }
            }
        }
    }
}
