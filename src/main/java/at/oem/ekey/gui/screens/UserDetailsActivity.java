/*
 * Lets the user create or edit one user record: its name, picture, active state and the list of
 * access rights, each shown with the relay it belongs to. Opening the screen with a User extra
 * edits that user. Opening it without one builds a blank User, and its access buttons stay
 * disabled until a name is typed. Access rights load in two stages: relays first, then the user's
 * access entries, matched to the relays by relay id before they fill the list adapter. Adding or
 * editing a right opens AccessRightDetailActivity_ for a result that may hand back an updated
 * user. Saving sends the user to the hardware service and finishes with RESULT_OK. A new user who
 * already got an access right is deleted again if the screen is left without saving.
 */
package at.oem.ekey.gui.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.Access;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.Relay;
import at.oem.ekey.data.User;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.data.enums.UserStateEnum;
import at.oem.ekey.database.DatabaseManager;
import at.oem.ekey.gui.base.BaseActivity;
import at.oem.ekey.gui.common.CommonListCell;
import at.oem.ekey.gui.common.SecurityGuard;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultBitmapHandler;
import at.oem.ekey.hwservice.handler.ResultListAccessHandler;
import at.oem.ekey.hwservice.handler.ResultListRelayHandler;
import at.oem.ekey.hwservice.handler.ResultListUserHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWService;
import at.oem.ekey.hwservice.service.HWServiceManager;
import at.oem.ekey.util.ImageUtils;
import at.oem.ekey.util.Util;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

@EActivity(R.layout.activity_user_details)
public class UserDetailsActivity extends BaseActivity
{

    // - CONSTANTS ---------------------------------------------------------------------------------
    private final int RESULT_ACCESSRIGHT_DETAIL = 0;
    /**
     * These values, together with RESULT_ACCESSRIGHT_DETAIL (0), are request codes for
     * startActivityForResult, not result codes. onActivityResult tells the three sub-screens apart
     * only by them, so they must stay distinct.
     */
    private final int RESULT_PHOTO_TAKE = 1;
    private final int RESULT_PHOTO_GALLERY = 2;

    // - DATA --------------------------------------------------------------------------------------
    private boolean mIsNewUser = true;

    /**
     * Becomes true for an existing user in afterViews and after any successful return from the
     * access-right screen. It decides three things: whether saving may skip the empty-list check,
     * whether leaving a new user asks to delete it, and whether the detail screen is told the user
     * is new. mIsNewUser only turns false when a user was passed in.
     */
    private boolean mHasUserAccessRights = false;

    /**
     * A null value means create mode; afterViews then replaces it with a new User. It is replaced
     * again by the "user" extra returned from the access-right screen, so later saves send that
     * returned object.
     */
    @Extra("at.bluesource.ekey.userdetails_user")
    User mUser = null;

    /**
     * Created in onCreate with layout id 0 because getView builds its own CommonListCell rows
     * instead of inflating a resource.
     */
    private ArrayAdapter<Access> mAccessListAdapter;

    // - VIEWS -------------------------------------------------------------------------------------
    @ViewById(R.id.activity_user_details_accesslist)
    ListView mAccessList = null;

    @ViewById(R.id.activity_user_details_btn_newaccess)
    Button mBtnNewAccess = null;

    @ViewById(R.id.activity_user_details_btn_newaccessadmin)
    Button mBtnNewAdminAccess = null;

    @ViewById(R.id.activity_user_details_btn_deleteuser)
    Button mBtnDeleteUser = null;

    @ViewById(R.id.activity_user_details_txt_name)
    EditText mTxtName = null;

    /**
     * Used as an image picker. Position 0 shows the picture, and positions 1 to 3 start camera,
     * gallery and contact selection.
     */
    @ViewById(R.id.activity_user_details_img)
    Spinner mUserImage = null;

    @SuppressWarnings("unused")
    @ViewById(R.id.activity_user_details_underline)
    ImageView mTxtUnderline = null;

    /**
     * Only changes mUser's state in memory; the new state reaches the device only when the finish
     * button saves the user.
     */
    @ViewById(R.id.activity_user_details_state_switch)
    Switch mCompatSwitch;

    /**
     * Holds the bitmap currently chosen for the user; the save handler reads it back with
     * getUserImg.
     */
    UserImgAdapter mUserImageAdapter = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the theme is already set when the activity's window and
        // layout are created.
        setWithoutDividerTheme(BundleSettings.getCompany());
        super.onCreate(savedInstanceState);

        // The finish button is the save action. It checks, in order: a trimmed name that is empty
        // shows an error; then the picture and name are copied into mUser; then a user with no
        // written rights and an empty list is refused.
        useActionBarFinishButtonOnly(getString(R.string.title_userdetail), new OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Trimming means a name of only spaces counts as missing. The untrimmed text is
                // what gets stored on the next lines.
                if (mTxtName.getText().toString().trim().length() == 0) {
                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error),
                            getString(R.string.error_missing_username),
                            getString(R.string.ok), null, null, null);
                } else {
                    mUser.setImg(mUserImageAdapter.getUserImg());
                    mUser.setName(mTxtName.getText().toString());

                    // Both conditions are needed. A new user with nothing added yet gets the
                    // missing-rights dialog and nothing is sent. An existing user (flag true) may
                    // be saved even with an empty list.
                    if (!mHasUserAccessRights && mAccessListAdapter.getCount() == 0) {
                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                                getString(R.string.error),
                                getString(R.string.error_missing_accessrights),
                                "OK", null, null, null);
                        return;
                    }

                    try {
                        // The result of this database read is passed to super and otherwise
                        // ignored. updateUser is started from inside its callback, so the update
                        // always waits for that query to finish.
                        DatabaseManager.getInstance().getUser(new ResultListUserHandler() {
                            @Override
                            protected void onDbResult(List<User> result)
                            {
                                super.onDbResult(result);

                                HWServiceManager.getInstance().updateUser(mUser,
                                        new ResultVoidHandler() {
                                            @Override
                                            protected void onError(Exception e)
                                            {
                                                super.onError(e);

                                                // handleBtError gets the first chance at every
                                                // error. Only when it returns false does a NotFound
                                                // HWException get its own dialog; all other errors
                                                // go to handleUnknownError.
                                                if (!handleBtError(e)) {
                                                    if (e instanceof HWException) {
                                                        if (((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                                                            Dialogs.showTextOnlyDialog(
                                                                    UserDetailsActivity.this,
                                                                    getString(R.string.error),
                                                                    getString(R.string.dialog_textonly_message_usernotfound),
                                                                    null,
                                                                    null,
                                                                    getString(R.string.ok),
                                                                    null);
                                                        } else {
                                                            handleUnknownError(e);
                                                        }
                                                    } else {
                                                        handleUnknownError(e);
                                                    }
                                                }
                                            }

                                            @Override
                                            protected void onResult(Void result)
                                            {
                                                super.onResult(result);

                                                // A second user query is started after a successful
                                                // update and its result is ignored. A SQLException
                                                // here is only printed, so the screen still reports
                                                // RESULT_OK and finishes.
                                                try {
                                                    DatabaseManager.getInstance().getUser(
                                                            new ResultListUserHandler() {
                                                                @Override
                                                                protected void onDbResult(
                                                                        List<User> result)
                                                                {
                                                                    super.onDbResult(result);
                                                                }
                                                            });
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }

                                                // No data intent is attached; the caller learns only
                                                // that something changed.
                                                setResult(RESULT_OK, null);
                                                finish();
                                            }
                                        });
                            }
                        });
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                        handleUnknownError(e1);
                    }
                }
            }
        });

        // Each row shows the relay name as text, the finger name as title and the relay image,
        // plus a bin button that asks before deleting that access right.
        mAccessListAdapter = new ArrayAdapter<Access>(this, 0) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                final Access access = getItem(position);

                // An access whose relay was not matched gets a placeholder relay (id 0, empty
                // name, Undefined type). This keeps getName and getImgResId from running on null.
                // The placeholder is stored on the Access item itself, so later getView calls
                // reuse it.
                if (access.getRelay() == null) {
                    access.setRelay(new Relay(0, "", false, false, 0.0, Relay.RelayType.Undefined));
                }

                // A new listener is built on every getView call and captures this row's access.
                // Rebinding it on recycled cells makes the bin delete the item now shown, not the
                // one the cell showed before.
                final OnClickListener binListener = new OnClickListener() {

                    @Override
                    public void onClick(View arg0)
                    {
                        // delete access right and update view
                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                                getString(R.string.warning),
                                getString(R.string.warning_access_delete),
                                getString(R.string.cancel),
                                null,
                                getString(R.string.ok),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0)
                                    {
                                        deleteAccessRight(access);
                                    }
                                });
                    }
                };

                CommonListCell ret;
                // A recycled CommonListCell is updated through its setters; otherwise a new cell
                // is built from the same values. inflate() runs in both cases, after all values
                // are set.
                if (convertView != null && convertView instanceof CommonListCell) {
                    ret = (CommonListCell) convertView;
                    ret.setText(access.getRelay().getName());
                    ret.setTitle(access.getFingername());
                    ret.setResId(access.getRelay().getImgResId());
                    ret.setCustomDividerVisible(false);
                    ret.setBinButtonListener(binListener);
                } else {
                    ret = new CommonListCell(UserDetailsActivity.this, access.getRelay()
                            .getImgResId(), access.getFingername(), access.getRelay().getName(),
                            false, binListener);
                }
                ret.inflate();
                return ret;
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // SecurityGuard is told when the screen becomes visible and when it stops. The photo
        // actions call onceDisableSecurity before they hand control to another app.
        SecurityGuard.onResume(getBaseContext());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        SecurityGuard.onStop(getBaseContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // For a new user that already has rights written to the device, leaving asks for
        // confirmation, and OK deletes that user again. Returning false leaves the item unhandled,
        // so the screen stays open while the dialog is shown. In every other case the default
        // handling applies.
        if (mIsNewUser) {
            if (mHasUserAccessRights) {
                Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                        getString(R.string.warning),
                        getString(R.string.warning_notsaving),
                        getString(R.string.cancel),
                        null,
                        getString(R.string.ok),
                        new OnClickListener() {
                            @Override
                            public void onClick(View arg0)
                            {
                                deleteUser();
                            }
                        });
                return false;
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Same rule as the menu item. Cancel keeps the screen open, and OK deletes the
        // half-created user; the screen then closes from deleteUser's success callback rather than
        // from here.
        if (mIsNewUser) {
            if (mHasUserAccessRights) {
                Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                        getString(R.string.warning),
                        getString(R.string.warning_notsaving),
                        getString(R.string.cancel),
                        null,
                        getString(R.string.ok),
                        new OnClickListener() {
                            @Override
                            public void onClick(View arg0)
                            {
                                deleteUser();
                            }
                        });
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @AfterViews
    protected void afterViews()
    {
        mAccessList.setAdapter(mAccessListAdapter);

        boolean isAdmin = false;

        try {
            // The admin-access button appears only when the stored device has an admin finger. If
            // the device cannot be loaded, isAdmin stays false and the button is hidden.
            isAdmin = DatabaseManager.getInstance().getDevice().isHasAdminFinger();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "Could not load current device from Database", e);
        }
        mBtnNewAdminAccess.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        // Edit mode: the user already exists, so it counts as having rights and its list can be
        // loaded at once by its id.
        if (mUser != null) {
            mIsNewUser = false;
            mHasUserAccessRights = true;
            mTxtName.setText(mUser.getName());
            // Only called here for an existing user. A new user's list is first loaded after
            // returning from the access-right screen.
            updateList();

            mBtnDeleteUser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                            getString(R.string.warning),
                            getString(R.string.warning_user_delete, mUser.getName()),
                            getString(R.string.cancel),
                            null,
                            getString(R.string.ok),
                            new OnClickListener() {
                                @Override
                                public void onClick(View arg0)
                                {
                                    deleteUser();
                                }
                            });
                }
            });
        } else {
            // Create mode: there is nothing to delete yet. Both access buttons stay disabled until
            // the name watcher sees text, because openNewAccess copies that name into the user.
            mBtnDeleteUser.setVisibility(View.GONE);

            mUser = new User();
            mBtnNewAccess.setEnabled(false);
            mBtnNewAdminAccess.setEnabled(false);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks for the soft keyboard so the name can be typed straight away; SHOW_IMPLICIT
            // lets the system decline.
            imm.showSoftInput(mTxtName, InputMethodManager.SHOW_IMPLICIT);
        }

        mTxtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
                // Any single character enables the buttons, including a space, unlike the trimmed
                // check used when saving.
                if (mTxtName.getText().length() == 0) {
                    mBtnNewAccess.setEnabled(false);
                    mBtnNewAdminAccess.setEnabled(false);
                } else {
                    mBtnNewAccess.setEnabled(true);
                    mBtnNewAdminAccess.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable es)
            {
            }
        });

        mTxtName.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-down events are acted on. Back and Enter hide the keyboard, and every
                // path returns false, so the key still gets its normal handling; Back, for
                // example, still reaches the activity.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }
                if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager inputManager = (InputMethodManager) getApplication().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            mTxtName.getWindowToken(), 0);
                    return false;
                }
                return false;
            }
        });

        // The section header lives in an included layout, so it is looked up by id here instead of
        // being injected.
        TextView lName = (TextView) findViewById(R.id.layout_header_txt);
        lName.setText(getString(R.string.header_accessrights));

        mBtnNewAccess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openNewAccess(mUser, false);
            }
        });

        // Admin rights need an extra confirmation. Only the "go on" button opens the detail screen
        // with the admin flag set; cancel does nothing.
        mBtnNewAdminAccess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Show alert and wait for result
                Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                        getString(R.string.dialog_textonly_title_admin),
                        getString(R.string.dialog_textonly_message_admin),
                        getString(R.string.cancel),
                        null,
                        getString(R.string.goon),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v)
                            {
                                openNewAccess(mUser, true);
                            }
                        });
            }
        });

        // The position is used directly as an index into mAccessListAdapter, so list rows and
        // adapter items must stay in the same order.
        mAccessList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id)
            {
                openModifyAccess(pos);
            }
        });

        initImageSpinner();

        // On every focus gain the input type may be adjusted and the cursor is moved to the end of
        // the current name.
        mTxtName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus) {
                    changeInputTypeIfRussian(mTxtName);
                    mTxtName.setSelection(mTxtName.getText().length());
                }
            }
        });

        // Must run after mUser is known to be non-null, which the branches above ensure.
        initCompatSwitch();
    }

    private void initCompatSwitch()
    {
        // The checked state is set before the listener is attached, so setting it does not fire a
        // state change back into mUser.
        mCompatSwitch.setChecked(mUser.getState() == UserStateEnum.ACTIVE);
        // Attach checked change listener
        mCompatSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compatButton, boolean isOn)
            {
                if (isOn) {
                    // Activate user
                    mUser.setState(UserStateEnum.ACTIVE);
                } else {
                    // Deactivate user
                    mUser.setState(UserStateEnum.INACTIVE);
                }
            }
        });
    }

    /**
     * Sends a request to the {@link HWService} to delete an existing access right.
     *
     * @param access - the {@link Access} that shall get deleted
     */
    private void deleteAccessRight(Access access)
    {
        // Deletes the right on the device. On success the whole list is reloaded from relays and
        // access rights instead of removing the single row.
        HWServiceManager.getInstance().deleteAccessRight(access, new ResultVoidHandler() {
            @Override
            protected void onError(Exception e)
            {
                super.onError(e);

                if (!handleBtError(e)) {
                    if (e instanceof HWException) {
                        if (((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                            Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                                    getString(R.string.error),
                                    getString(R.string.dialog_textonly_message_usernotfound),
                                    null,
                                    null,
                                    getString(R.string.ok),
                                    null);
                        } else {
                            handleUnknownError(e);
                        }
                    } else {
                        handleUnknownError(e);
                    }
                } else {
                    // When handleBtError has taken the error and its type is LastAccessDeleted,
                    // onBackPressed follows. For a new user with written rights that opens the
                    // delete-user prompt; otherwise the screen closes.
                    if (((HWException) e).getErrorType() == HWExceptionEnum.LastAccessDeleted) {
                        onBackPressed();
                    }
                }
            }

            @Override
            protected void onResult(Void result)
            {
                super.onResult(result);
                // Reloads the list so it reflects the device after the deletion.
                updateList();
            }
        });
    }

    /**
     * Sends a request to the {@link HWService} to delete the {@link User}.
     */
    private void deleteUser()
    {
        // The user is deleted by id only. On success the screen finishes with RESULT_OK so the
        // caller can refresh its user list.
        HWServiceManager.getInstance().deleteUser(mUser.getId(), new ResultVoidHandler() {
            @Override
            protected void onError(Exception e)
            {
                super.onError(e);

                if (!handleBtError(e)) {
                    if (e instanceof HWException) {
                        if (((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                            Dialogs.showTextOnlyDialog(UserDetailsActivity.this,
                                    getString(R.string.error),
                                    getString(R.string.dialog_textonly_message_usernotfound),
                                    null,
                                    null,
                                    getString(R.string.ok),
                                    null);
                        } else {
                            handleUnknownError(e);
                        }
                    } else {
                        handleUnknownError(e);
                    }
                }
            }

            @Override
            protected void onResult(Void result)
            {
                super.onResult(result);
                setResult(RESULT_OK, null);
                finish();
            }
        });
    }

    /**
     * Opens a new screen to create an {@link Access} object for the current user.
     *
     * @param user        - the current user
     * @param adminRights - true if the user shall get admin rights
     */
    private void openNewAccess(User user, boolean adminRights)
    {
        // The typed name is copied in first, so the detail screen gets the current name even
        // before it was saved. The intent carries a parcelled copy, so its changes return only
        // through the "user" result extra.
        user.setName(mTxtName.getText().toString());

        final Intent intent = new Intent(UserDetailsActivity.this, AccessRightDetailActivity_.class);
        intent.putExtra("at.bluesource.ekey.accessdetails_user", user);
        if (adminRights) {
            intent.putExtra("at.bluesource.ekey.accessdetails_adminright", true);
        }
        // While the user has no written rights yet, the detail screen is told it is dealing with a
        // new user.
        if (!mHasUserAccessRights) {
            intent.putExtra("at.bluesource.ekey.accessdetails_isnewuser", true);
        }
        startActivityForResult(intent, RESULT_ACCESSRIGHT_DETAIL);
    }

    /**
     * Opens a new screen to modify an existing {@link Access} object of the current user.
     *
     * @param pos - the position in the list of the access right that shall be viewed
     */
    private void openModifyAccess(int pos)
    {
        final Intent intent = new Intent(UserDetailsActivity.this, AccessRightDetailActivity_.class);
        final Access mAccess = mAccessListAdapter.getItem(pos);
        intent.putExtra("at.bluesource.ekey.accessdetails_user", mUser);
        intent.putExtra("at.bluesource.ekey.accessdetails_access", mAccess);
        // The request code is also sent as an extra; the result still comes back to
        // onActivityResult under RESULT_ACCESSRIGHT_DETAIL.
        intent.putExtra("at.bluesource.ekey.accessdetails_requestcode", RESULT_ACCESSRIGHT_DETAIL);
        startActivityForResult(intent, RESULT_ACCESSRIGHT_DETAIL);
    }

    /**
     * Add all existing relays to the list of access rights and update it.
     *
     * @see #updateListWithRelays(List, HWService.ServiceRqMode)
     */
    private void updateList()
    {
        // With mode Both the handler can answer twice: onDbResult from the local database and
        // onResult from the Bluetooth service. Each answer starts its own access-right load in the
        // matching mode, so the list may be filled first from stored data and then again from the
        // device. Errors go to handleBtError first, then to handleUnknownError.
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {

            @Override
            protected void onError(Exception e)
            {
                if (!handleBtError(e)) {
                    handleUnknownError(e);
                }
            }

            @Override
            protected void onDbResult(List<Relay> result)
            {
                super.onDbResult(result);
                updateListWithRelays(result, HWService.ServiceRqMode.Database);
            }

            @Override
            protected void onResult(List<Relay> result)
            {
                super.onResult(result);
                updateListWithRelays(result, HWService.ServiceRqMode.Bluetooth);
            }

        }, HWService.ServiceRqMode.Both);
    }

    /**
     * Add all existing relays to the list of access rights and update it.
     * @param mode - the {@link HWService.ServiceRqMode} of the {@link ResultListRelayHandler}.
     */
    private void updateListWithRelays(final List<Relay> relays, HWService.ServiceRqMode mode)
    {
        // The mode passed in makes the access rights come from the same source as the relays they
        // are matched with.
        HWServiceManager.getInstance().getAccessRightsByUser(mUser.getId(),
                new ResultListAccessHandler() {
                    @Override
                    protected void onError(Exception e)
                    {
                        super.onError(e);
                        if (!handleBtError(e)) {
                            handleUnknownError(e);
                        }
                    }

                    @Override
                    protected void onDbResult(List<Access> result)
                    {
                        // attach the user and the matching relays to the access rights
                        setRelaysAndUserForAccess(result, relays);
                        updateAccessRights(result);
                    }

                    @Override
                    protected void onResult(List<Access> result)
                    {
                        // attach the user and the matching relays to the access rights
                        setRelaysAndUserForAccess(result, relays);
                        updateAccessRights(result);
                    }
                }, mode);
    }

    /**
     * Sets the current {@link User} and the matching {@link Relay} on each {@link Access} in the
     * result.
     */
    private void setRelaysAndUserForAccess(List<Access> result, List<Relay> relays)
    {
        // Every access gets the current mUser. Each access then takes the first relay whose id
        // equals its relay id; when none matches, it keeps whatever relay it had, and getView
        // later fills in the placeholder if that is null.
        for (Access a : result) {
            a.setUser(mUser);
            for (Relay r : relays) {
                if (a.getRelayId() == r.getId()) {
                    a.setRelay(r);
                    break;
                }
            }
        }
    }

    /**
     * Updates the view with the given result of the {@link #updateList()}-Method.
     *
     * @param result - the result of the {@link #updateList()}-Method
     */
    private void updateAccessRights(List<Access> result)
    {
        // Change notifications are turned off during clear and the adds, so the list refreshes
        // only once, through notifyDataSetChanged below.
        mAccessListAdapter.setNotifyOnChange(false);
        mAccessListAdapter.clear();

        for (Access u : result) {
            mAccessListAdapter.add(u);
        }

        mAccessListAdapter.notifyDataSetChanged();
        // The list height is set to 62 dp per row, converted to pixels, so every row is laid out
        // at full size. For example, 3 rights give 186 dp. An empty list is hidden entirely.
        mAccessList.getLayoutParams().height = Util.DPI2PX(result.size()
                * 62);
        mAccessList.setVisibility(result.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result from the access-right screen counts. The returned "user" extra, when
        // present, replaces mUser, and the user is from then on treated as having rights written;
        // cancelling changes nothing.
        if (requestCode == RESULT_ACCESSRIGHT_DETAIL) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    mUser = data.getParcelableExtra("user");
                }
                updateList();
                mHasUserAccessRights = true;
            }
        } else if (requestCode == RESULT_PHOTO_TAKE) {
            // The camera returns a small bitmap in the "data" extra. It is scaled down with a
            // limit of 300 and then rotated by the orientation read for the picture Uri. Any
            // failure is swallowed and keeps the bitmap from the last step that worked. A null
            // bitmap leaves the current picture unchanged.
            if (data != null) {
                Bundle extras = data.getExtras();
                Bitmap b = null;
                Uri pictureUri = data.getData();
                if (extras != null) {
                    b = (Bitmap) extras.getParcelable("data");

                    // only rotate if downscaling worked
                    try {
                        b = ImageUtils.downscaleImage(b, 300);
                        try {
                            b = ImageUtils.rotate(b, getOrientation(pictureUri));
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                }
                handleResultBitmap(b);
            }
        } else if (requestCode == RESULT_PHOTO_GALLERY) {
            // The gallery intent asked for return-data, so the cropped bitmap comes back in the
            // "data" extra. Any failure reading it is printed and the old picture stays.
            if (data == null) {
                return;
            }
            try {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    handleResultBitmap((Bitmap) extras.getParcelable("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The method is looked up by reflection. When it is missing, getMethod throws and the empty
     * catch leaves the camera unchanged.
     */
    protected void setDisplayOrientation(Camera camera, int angle)
    {
        // using reflection to check if method exists in this API level
        Method downPolymorphic;
        try {
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation",
                    new Class[] { int.class });
            if (downPolymorphic != null) {
                downPolymorphic.invoke(camera, new Object[] { angle });
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Reads the ORIENTATION column of the media-store row behind the Uri. When that is 0 or there
     * is no row, the EXIF orientation tag of the file at the Uri's path is read instead and turned
     * into degrees, 0 for an upright or unknown tag. An I/O or out-of-memory error keeps the 0. The
     * degrees are passed to ImageUtils.rotate.
     */
    private int getOrientation(Uri imageUri)
    {
        String[] orientationColumn = { MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cur = getContentResolver().query(imageUri, orientationColumn, null,
                null, null);
        int orientation = cur.moveToFirst() ? cur.getInt(cur
                .getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)) : 0;
        cur.close();
        if (orientation == 0) {
            try {
                File imageFile = new File(imageUri.getPath());
                ExifInterface exif = new ExifInterface(imageFile.getPath());
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                orientation = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : exifOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                System.out.println("orientation still 0: " + orientation);
            } catch (IOException e) {
                System.out.println("-- Error in setting image");
            } catch (OutOfMemoryError oom) {
                System.out.println("-- OOM Error in setting image");
            }
        }
        System.out.println("orientation: " + orientation);
        return orientation;
    }

    // - Photo handling stuff ----------------------------------------------------------------------
    private void initImageSpinner()
    {
        // Built with layout id 0, as the adapter supplies its own views.
        mUserImageAdapter = new UserImgAdapter(this, 0);
        mUserImage.setAdapter(mUserImageAdapter);

        mUserImage.setBackgroundResource(R.color.transparent);

        // Shows the user's stored picture; for a new user this is whatever a fresh User holds.
        mUserImageAdapter.setUserImg(mUser.getImg());

        mUserImage.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Do not save or update
                switch (position) {
                // Each option hands off to another screen or dialog, and the chosen bitmap later
                // arrives through handleResultBitmap.
                case 1:
                    takePhoto();
                    break;
                case 2:
                    setGalleryPhoto();
                    break;
                case 3:
                    setContactsPhoto();
                    break;
                default:
                    break;
                }
                // Set pos to 0 again.
                // Because it is no photo and it should be able to re-open the
                // light-box.
                if (position != 0) {
                    // setSelection(0) fires onItemSelected again with position 0. That call hits
                    // the default branch and skips this reset, so it cannot loop.
                    mUserImage.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
    }

    private void takePhoto()
    {
        // Security is suspended once and the app is marked locked before the camera app takes
        // over, so leaving for it is not treated as leaving the app. Both must happen before
        // startActivityForResult.
        SecurityGuard.onceDisableSecurity();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        EkeyApplication.getApp().setLocked(true);

        startActivityForResult(intent, RESULT_PHOTO_TAKE);
    }

    private void setGalleryPhoto()
    {
        SecurityGuard.onceDisableSecurity();
        // Picks from the device's internal image store and offers a chooser titled "Select
        // Picture".
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        // These extras ask the picker for a square crop scaled to 300 by 300 pixels and returned
        // inline as a bitmap.
        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("scale", true);
        photoPickerIntent.putExtra("outputX", 300);
        photoPickerIntent.putExtra("outputY", 300);
        photoPickerIntent.putExtra("aspectX", 1);
        photoPickerIntent.putExtra("aspectY", 1);
        photoPickerIntent.putExtra("return-data", true);

        EkeyApplication.getApp().setLocked(true);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),
                RESULT_PHOTO_GALLERY);
    }

    private void setContactsPhoto()
    {
        // Contact pictures are chosen through a dialog, not another activity, so no request code
        // or security suspension is needed here.
        Dialogs.showContactImgChooser(this, new ResultBitmapHandler() {

            @Override
            protected void onResult(Bitmap result)
            {
                UserDetailsActivity.this.handleResultBitmap(result);
            }
        });
    }

    private void handleResultBitmap(Bitmap b)
    {
        // A null bitmap is ignored, so a failed or cancelled pick keeps the current picture.
        if (b != null) {
            mUserImageAdapter.setUserImg(b);
        }
    }
}
