/*
 * Lets the user create or edit one user: its name, its active switch and the list of its access
 * rights. onCreate sets up the finish-button save path and the row adapter. afterViews, which
 * needs the view fields and mUser assigned beforehand, then splits into new-user or existing-user
 * mode and wires the listeners. updateList loads relays and then that user's access rights from
 * the database and over Bluetooth, so the list may be rebuilt once per source. Adding or editing a
 * right goes to AccessRightDetailActivity_, whose OK result reloads the list, and finishing saves
 * through HWServiceManager.updateUser before returning RESULT_OK.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.data.enums.UserStateEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.ImageUtils;
import at.ekey.oem.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

public class UserDetailsActivity extends BaseActivity {

    /**
     * These view references are never assigned in this class, yet afterViews uses every one of
     * them, so they must be bound before it runs.
     */
    ListView mAccessList;
    Button mBtnNewAccess;
    Button mBtnNewAdminAccess;
    Button mBtnDeleteUser;
    EditText mTxtName;
    ImageView mTxtUnderline;
    Switch mCompatSwitch;
    UserImgAdapter mUserImageAdapter;

    /**
     * Request code passed to startActivityForResult for both new and edited access rights and
     * matched again in onActivityResult; the two photo codes are only matched there.
     */
    private final int RESULT_ACCESSRIGHT_DETAIL = 0;
    private final int RESULT_PHOTO_TAKE = 1;
    private final int RESULT_PHOTO_GALLERY = 2;
    private final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    private ArrayAdapter<Access> mAccessListAdapter;
    /**
     * Set to false only when afterViews finds a non-null mUser. Together with mHasUserAccessRights
     * it decides whether leaving a new user asks for confirmation and deletes it.
     */
    private boolean mIsNewUser = true;
    /**
     * Becomes true for an existing user, or after the detail screen returns OK. From then on
     * finishing is allowed with an empty list, and backing out of a new user deletes it.
     */
    private boolean mHasUserAccessRights = false;

    /**
     * A null value means a new user. afterViews then replaces it with an empty User, and
     * onActivityResult may swap in the user parcel returned by the detail screen.
     */
    User mUser = null;

    public UserDetailsActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it is in effect for whatever the base class
        // builds from it.
        setWithoutDividerTheme(BundleSettings.getCompany());
        super.onCreate(savedInstanceState);

        // The finish button saves only if the trimmed name is non-empty, so a name of just spaces
        // is rejected. The untrimmed text is what gets stored.
        this.useActionBarFinishButtonOnly(getString(R.string.title_userdetail), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTxtName.getText().toString().trim().length() != 0) {
                    mUser.setName(mTxtName.getText().toString());

                    // Example: a new user with no saved rights and an empty list gets the
                    // missing-rights error. An existing user always has mHasUserAccessRights true,
                    // so that user passes even with an empty list.
                    if (!mHasUserAccessRights && mAccessListAdapter.getCount() == 0) {
                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error),
                                getString(R.string.error_missing_accessrights), "OK", null, null, null);
                    } else {
                        try {
                            // The device update starts only inside this database read's callback.
                            // The list the read returns is not used.
                            DatabaseManager.getInstance().getUser(new ResultListUserHandler() {
                                @Override
                                protected void onDbResult(List<User> result) {
                                    super.onDbResult(result);

                                    // Sends the edited user, with name and state, to the device.
                                    // handleBtError gets the first chance at an error, then
                                    // NotFound gets its own dialog, and everything else goes to
                                    // the generic handler.
                                    HWServiceManager.getInstance().updateUser(mUser, new ResultVoidHandler() {
                                        @Override
                                        protected void onError(Exception e) {
                                            super.onError(e);
                                            if (!handleBtError(e)) {
                                                if ((e instanceof HWException) && ((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                                                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
                                                } else {
                                                    handleUnknownError(e);
                                                }
                                            }
                                        }

                                        @Override
                                        protected void onResult(Void result) {
                                            super.onResult(result);

                                            try {
                                                // This re-read is fired and not awaited, since the
                                                // activity sets its result and finishes right after.
                                                DatabaseManager.getInstance().getUser(new ResultListUserHandler() {
                                                    @Override
                                                    protected void onDbResult(List<User> result) {
                                                        super.onDbResult(result);
                                                    }
                                                });
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }

                                            // RESULT_OK with no data tells the launching screen
                                            // that the user was saved.
                                            setResult(Activity.RESULT_OK, null);
                                            finish();
                                        }
                                    });
                                }
                            });
                        } catch (SQLException e) {
                            e.printStackTrace();
                            handleUnknownError(e);
                        }
                    }
                } else {
                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string
                            .error_missing_username), getString(R.string.ok), null, null, null);
                }
            }
        });

        // The layout resource is 0 because getView is overridden and builds CommonListCell rows
        // itself, so the adapter never inflates that id.
        mAccessListAdapter = new ArrayAdapter<Access>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Access access = this.getItem(position);
                CommonListCell listCell;

                // An access whose relay was not matched gets a placeholder relay (id 0, empty
                // name, Undefined type) so the getRelay() calls below have an object. This is set
                // on the Access item itself, so it stays in place for later redraws.
                if (access.getRelay() == null) {
                    access.setRelay(new Relay(0, "", false, false, 0.0, Relay.RelayType.Undefined));
                }

                // Each row's bin button captures its own access and deletes it only after the user
                // presses OK in the warning dialog.
                OnClickListener binLst = new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.warning), getString(R.string.warning_access_delete),
                                getString(R.string.cancel), null, getString(R.string.ok), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteAccessRight(access);
                                    }
                                });
                    }
                };

                // A recycled cell is refilled field by field, including the bin listener, because
                // the old listener still points at the previous row's access.
                if (convertView != null && convertView instanceof CommonListCell) {
                    listCell = (CommonListCell) convertView;
                    listCell.setText(access.getRelay().getName());
                    listCell.setTitle(access.getFingername());
                    listCell.setResId(access.getRelay().getImgResId());
                    listCell.setCustomDividerVisible(false);
                    listCell.setBinButtonListener(binLst);
                } else {
                    listCell = new CommonListCell(UserDetailsActivity.this, access.getRelay().getImgResId(), access.getFingername(), access.getRelay().getName(), false, binLst);
                }

                // inflate runs for both fresh and recycled cells, so every cell redraws from the
                // values just set.
                listCell.inflate();
                return listCell;
            }


        };
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Same rule as onBackPressed. A new user that already has a saved right isn't simply
        // abandoned: the dialog's OK deletes it, and deleteUser's success finishes the screen.
        // Returning false skips the default handling.
        if (mIsNewUser) {
            if (mHasUserAccessRights) {
                Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.warning), getString(R.string.warning_notsaving), getString(R.string.cancel), null, getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
    public void onBackPressed() {
        // Leaving a new user that already holds a saved access right asks first. OK runs
        // deleteUser, which finishes the screen only on success, and Cancel stays put.
        if (mIsNewUser) {
            if (mHasUserAccessRights) {
                Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.warning), getString(R.string.warning_notsaving), getString(R.string.cancel), null, getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

    protected void afterViews() {
        // The adapter is attached before updateList can run, so results always land in a list that
        // is shown.
        mAccessList.setAdapter(mAccessListAdapter);

        //show admin button?
        boolean adminEnabled = false;

        try {
            // If the device can't be read, adminEnabled stays false and the admin button stays
            // hidden.
            adminEnabled = DatabaseManager.getInstance().getDevice().isHasAdminFinger();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "Could not load current device from Database", e);
        }

        mBtnNewAdminAccess.setVisibility(adminEnabled ? View.VISIBLE : View.GONE);

        // Existing user: the screen counts as having rights already, fills in the name, loads the
        // list and enables deletion.
        if (mUser != null) {
            mIsNewUser = false;
            mHasUserAccessRights = true;
            mTxtName.setText(mUser.getName());
            updateList();

            mBtnDeleteUser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.warning), getString(R.string.warning_user_delete, mUser.getName()), getString(R.string.cancel), null, getString(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteUser();
                        }
                    });
                }
            });
        } else {
            mBtnDeleteUser.setVisibility(View.GONE);
            // New user: an empty User to collect input, no delete button, and both access buttons
            // disabled until a name is typed.
            mUser = new User();
            mBtnNewAccess.setEnabled(false);
            mBtnNewAdminAccess.setEnabled(false);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTxtName, InputMethodManager.SHOW_IMPLICIT);
        }

        mTxtName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // This checks raw length, so spaces alone enable the access buttons. Only the
                // finish button trims.
                if (mTxtName.getText().length() == 0) {
                    mBtnNewAccess.setEnabled(false);
                    mBtnNewAdminAccess.setEnabled(false);
                } else {
                    mBtnNewAccess.setEnabled(true);
                    mBtnNewAdminAccess.setEnabled(true);
                }
            }
        });

        mTxtName.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Only key-down events go on, so each press hides the keyboard once. Returning
                // false in every case lets the key continue to its normal handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTxtName.getWindowToken(), 0);
                }
                return false;
            }
        });

        ((TextView) findViewById(R.id.layout_header_txt)).setText(getString(R.string.header_accessrights));

        mBtnNewAccess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewAccess(mUser, false);
            }
        });

        mBtnNewAdminAccess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An admin access right needs an extra confirmation before the detail screen opens
                // with the admin flag.
                Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.dialog_textonly_title_admin),
                        getString(R.string.dialog_textonly_message_admin), getString(R.string.cancel), null,
                        getString(R.string.goon), new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                openNewAccess(mUser, true);
                            }
                        });
            }
        });

        mAccessList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the adapter, which holds accesses in the order the last
                // fetch returned.
                openModifyAccess(position);
            }
        });

        //change keyboard while editing name
        mTxtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // On focus, the keyboard type may be switched and the cursor moves to the end
                    // of the name. On losing focus, only the underline is reset.
                    changeInputTypeIfRussian(mTxtName);
                    mTxtName.setSelection(mTxtName.getText().length());
                } else {
                    mTxtUnderline.setBackgroundResource(R.drawable.textfield_search_default);
                }
            }
        });

        // Called last, when mUser is sure to be non-null in both branches.
        initCompatSwitch();

    }

    private void initCompatSwitch() {
        // The switch is on only for ACTIVE; any other state shows it off. Toggling changes only
        // mUser, and that reaches the device only through the finish button's updateUser.
        mCompatSwitch.setChecked(mUser.getState()==UserStateEnum.ACTIVE?true:false);
        mCompatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mUser.setState(UserStateEnum.ACTIVE);
                } else {
                    mUser.setState(UserStateEnum.INACTIVE);
                }
            }
        });
    }

    private void deleteAccessRight(Access access) {
        // On success the list is reloaded from both sources. NotFound shows the user-not-found
        // dialog, and any other error that handleBtError did not handle goes to the generic
        // handler.
        HWServiceManager.getInstance().deleteAccessRight(access, new ResultVoidHandler() {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (!handleBtError(e)) {
                    if (e instanceof HWException) {
                        if (((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                            Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
                        } else {
                            handleUnknownError(e);
                        }
                    } else {
                        handleUnknownError(e);
                    }
                } else if (((HWException) e).getErrorType() == HWExceptionEnum.LastAccessDeleted) {
                    onBackPressed();
                }
            }

            @Override
            protected void onResult(Void result) {
                super.onResult(result);
                updateList();
            }
        });
    }

    private void deleteUser() {
        // Deletion is by mUser's id. Only on success does the screen return RESULT_OK and close;
        // on failure it stays open after showing an error.
        HWServiceManager.getInstance().deleteUser(mUser.getId(), new ResultVoidHandler() {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (!handleBtError(e)) {
                    if ((e instanceof HWException) && ((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
                    } else {
                        handleUnknownError(e);
                    }
                }
            }

            @Override
            protected void onResult(Void result) {
                super.onResult(result);
                setResult(Activity.RESULT_OK, null);
                finish();
            }
        });
    }

    private void openNewAccess(User user, boolean adminright) {
        // The current name is copied into the user before it goes into the intent, so the detail
        // screen sees the typed name even though it hasn't been saved yet.
        user.setName(mTxtName.getText().toString());

        Intent intent = new Intent(this, AccessRightDetailActivity_.class)
                .putExtra("at.bluesource.ekey.accessdetails_user", user);

        if (adminright) {
            intent.putExtra("at.bluesource.ekey.accessdetails_adminright", true);
        }
        // The new-user flag is only sent while no right has been saved yet, so it goes out on the
        // first add and not after.
        if (!mHasUserAccessRights) {
            intent.putExtra("at.bluesource.ekey.accessdetails_isnewuser", true);
        }

        startActivityForResult(intent, RESULT_ACCESSRIGHT_DETAIL);
    }

    private void openModifyAccess(int position) {
        // Editing passes the user, the tapped access and the request code; adding passes no
        // access.
        Intent intent = new Intent(this, AccessRightDetailActivity_.class)
                .putExtra("at.bluesource.ekey.accessdetails_user", mUser)
                .putExtra("at.bluesource.ekey.accessdetails_access", mAccessListAdapter.getItem(position))
                .putExtra("at.bluesource.ekey.accessdetails_requestcode", RESULT_ACCESSRIGHT_DETAIL);

        startActivityForResult(intent, RESULT_ACCESSRIGHT_DETAIL);
    }

    /**
     * Relays are asked for in Both mode. The database result and the Bluetooth result each start
     * an access-rights fetch in the same mode, so the list may be built twice.
     */
    private void updateList() {
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {
            @Override
            protected void onError(Exception e) {
                if (!handleBtError(e)) {
                    handleUnknownError(e);
                }
            }

            @Override
            protected void onDbResult(final List<Relay> result) {
                super.onDbResult(result);
                updateListWithRelays(result, HWService.ServiceRqMode.Database);
            }

            @Override
            protected void onResult(final List<Relay> result) {
                super.onResult(result);
                updateListWithRelays(result, HWService.ServiceRqMode.Bluetooth);
            }
        }, HWService.ServiceRqMode.Both);
    }

    /**
     * Passing rqMode on means the access rights come from the same source as the relays they are
     * joined with.
     */
    private void updateListWithRelays(final List<Relay> relays, HWService.ServiceRqMode rqMode) {
        HWServiceManager.getInstance().getAccessRightsByUser(mUser.getId(), new ResultListAccessHandler() {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (!handleBtError(e)) {
                    handleUnknownError(e);
                }
            }

            @Override
            protected void onDbResult(List<Access> result) {
                setRelaysAndUserForAccess(result, relays);
                updateAccessRights(result);
            }

            @Override
            protected void onResult(List<Access> result) {
                setRelaysAndUserForAccess(result, relays);
                updateAccessRights(result);
            }
        }, rqMode);
    }

    /**
     * Each access gets mUser and the first relay with an equal id. Example: relay ids 1, 2, 3 and
     * an access with relayId 2 gets the second relay. With no match, the access keeps whatever
     * relay it had, which getView replaces with a placeholder if it is null.
     */
    private void setRelaysAndUserForAccess(final List<Access> accessList, final List<Relay> relays) {
        for (Access access : accessList) {
            access.setUser(mUser);
            for (Relay r : relays) {
                if (access.getRelayId() == r.getId()) {
                    access.setRelay(r);
                    break;
                }
            }
        }
    }

    private void updateAccessRights(final List<Access> accesses) {
        // Change notifications are turned off during the clear-and-refill so the list refreshes
        // once, with the single notifyDataSetChanged at the end.
        mAccessListAdapter.setNotifyOnChange(false);
        mAccessListAdapter.clear();

        for (Access access : accesses) {
            mAccessListAdapter.add(access);
        }

        mAccessListAdapter.notifyDataSetChanged();

        // The list is sized to 62 dp per row, so all rows fit without inner scrolling. Example: 3
        // rights give 186 dp, converted to pixels. No rights gives height 0, and the list is
        // hidden.
        mAccessList.getLayoutParams().height = Util.DPI2PX(accesses.size() * 62);
        mAccessList.setVisibility(accesses.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_ACCESSRIGHT_DETAIL) {
            // An OK result may carry an updated user (for example a new user now known to the
            // device). It replaces mUser, the list is reloaded, and the screen now counts as
            // having rights.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    mUser = data.getParcelableExtra("user");
                }
                updateList();
                mHasUserAccessRights = true;
            }
        } else if (requestCode == RESULT_PHOTO_TAKE) //camera
        {
            // The camera result's bitmap comes from the "data" extra, is scaled down with 300
            // passed as the limit, and is rotated by the orientation of the result URI. Any
            // exception, including a missing URI, is swallowed here.
            if (data != null) {
                Bundle extras = data.getExtras();
                Uri imageUri = data.getData();
                Bitmap bmp = null;

                if (extras != null) {
                    bmp = (Bitmap) extras.getParcelable("data");
                    try {
                        bmp = ImageUtils.downscaleImage(bmp, 300);
                        ImageUtils.rotate(bmp, getOrientation(imageUri));
                    } catch (Exception e) {

                    }
                }
            }
        } else if (requestCode == RESULT_PHOTO_GALLERY) {
            if (data != null) {
                try {
                    Bundle extras = data.getExtras();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Looks up setDisplayOrientation(int) by name through reflection and calls it with angle. Any
     * failure is silently ignored, and the camera is left unchanged.
     */
    protected void setDisplayOrientation(Camera camera, int angle) {
        Method downPolymorphic;
        try {
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[]{int.class});
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, new Object[]{angle});
        } catch (Exception e1) {
        }
    }

    private int getOrientation(Uri uri) {
        // Queries MediaStore for the image's orientation column and reads the first row.
        String[] orientationColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        Cursor cur = this.getContentResolver().query(uri, orientationColumn, null, null, null);
        int orientation = cur.moveToFirst() ? cur.getInt(cur.getColumnIndex(orientationColumn[1])) : 0;
        cur.close();
        // A stored orientation of 0, or no row, falls back to the EXIF tag of the file at the URI
        // path, which defaults to ORIENTATION_NORMAL when the tag is absent and is turned into
        // degrees. If reading the file fails, 0 is kept and returned.
        if (orientation == 0) {
            try {
                File imageFile = new File(uri.getPath());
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


}
