/*
 * Implements the hardware service by turning each operation into a request through the
 * BluetoothManager singleton, then mirroring confirmed changes into the local database and
 * BundleSettings. Most operations wrap the caller's handler in an anonymous handler. On device
 * success, that handler writes the local copy and then forwards the result; on device error, it
 * forwards the exception unchanged. Read operations take a ServiceRqMode that selects a device
 * refresh, a database read, or both. Firmware updates split the image into 1024-byte packages and
 * send them one after another from a success callback, checking the shared tryCancelUpdate flag
 * between packages.
 */
package at.ekey.oem.hwservice.service;

import android.text.TextUtils;
import android.util.Log;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.FirmwareBytes;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothAction;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothParam;
import at.ekey.oem.hwservice.handler.FirmwareResultHandler;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the DAOs, the only mutable state is tryCancelUpdate, which links cancelFirmwareUpdate
 * to a running updateFirmware call.
 */
public class HWServiceImpl implements HWService {

    Dao<User, Integer> mUserDao;
    Dao<Access, Integer> mAccessDao;
    Dao<Relay, Integer> mRelaysDao;
    /**
     * The login callbacks use mDeviceDao to write each device reply with createOrUpdate, so the
     * row is inserted or replaced by its Long id.
     */
    Dao<BtDevice, Long> mDeviceDao;

    /**
     * Byte size of one firmware package; updateFirmware slices the image at multiples of this
     * value.
     */
    private static final int MAX_PACKAGE_SIZE = 1024;
    /**
     * Set by cancelFirmwareUpdate and read before the first package and after each successful one.
     * updateFirmware clears it again whenever it reports a cancellation, so one cancel request
     * affects one update.
     */
    private boolean tryCancelUpdate;

    /**
     * Opens a new DatabaseHelper on the application object and fetches the four DAOs from it. A
     * SQLException is only printed, so the constructor does not throw for it.
     */
    public HWServiceImpl() {
        super();

        try {
            DatabaseHelper helper = new DatabaseHelper(EkeyApplication.getApp());
            mUserDao = helper.getDao(User.class);
            mAccessDao = helper.getDao(Access.class);
            mRelaysDao = helper.getDao(Relay.class);
            mDeviceDao = helper.getDao(BtDevice.class);
            tryCancelUpdate = false;
        } catch (SQLException e) {
            // TODO Exception handling
            e.printStackTrace();
        }

    }

    /**
     * Blocks the calling thread for 150 ms before delegating. An interrupt during the wait is
     * printed, and the request is still sent.
     */
    @Override
    public void getDeviceStatus(String strSerialnumber, final ResultDeviceHandler handler) {

        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Device status is fetched as a login without the app code.
        login(strSerialnumber, handler, false);
    }

    /**
     * Asks the device for its record, sending the serial number, the currently stored company
     * value and a fixed AppVersion of "0". The request has no body, and sendAppCode is passed
     * through as the last argument of sendRequest.
     */
    @Override
    public void login(String strSerialnumber, final ResultDeviceHandler handler,
            boolean sendAppCode) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", strSerialnumber));
        params.add(new BluetoothParam("Company", Integer.toString(BundleSettings.getCompany()
            .getValue())));
        params.add(new BluetoothParam("AppVersion", "0"));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device", params, null,
                new ResultDeviceHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(BtDevice result) {

                        // A null device reply is reported as an HWException with
                        // HWExceptionEnum.Unkown instead of a result.
                        if (result != null) {
                            try {
                                // The device row is written first, so a database failure reports
                                // the SQLException and returns before any setting changes and
                                // before onServiceResult.
                                mDeviceDao.createOrUpdate(result);

                                // set device properties
                                BundleSettings.setSecureUserModeEnabled(result.getConfiguredHW() != null
                                        && result.isUserCoupleCodeDefined());

                                // Secure user mode has just been enabled only if the device has
                                // configured hardware and a defined user couple code. The reported
                                // company now replaces the stored one, so the next login sends it
                                // in the Company parameter. A missing company falls back to OEM in
                                // both the application object and BundleSettings.
                                CompanyEnum company = result.getCompany();
                                if (company != null) {
                                    EkeyApplication.getApp().setCompany(company);
                                    BundleSettings.setCompany(company.getValue());
                                } else {
                                    EkeyApplication.getApp().setCompany(CompanyEnum.OEM);
                                    BundleSettings.setCompany(CompanyEnum.OEM.getValue());
                                }

                            } catch (SQLException e) {
                                handler.onServiceError(e);
                                e.printStackTrace();
                                return;
                            }
                            // Reached only after the database write and all settings succeeded.
                            handler.onServiceResult(result);
                        } else {
                            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                        }
                    }
                }, sendAppCode);
    }

    /**
     * Unlike the three-argument login, this overload always adds the stored app code and also
     * stores the firmware version the device reports. When no company is reported, both fall back
     * to OEM.
     */
    @Override
    public void login(String strSerialnumber, final ResultDeviceHandler handler) {
        // Builds the same request parameters as the three-argument login; the app code flag is
        // fixed to true at the end of the sendRequest call.
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", strSerialnumber));
        params.add(new BluetoothParam("Company", Integer.toString(BundleSettings.getCompany()
            .getValue())));
        params.add(new BluetoothParam("AppVersion", "0"));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device", params, null,
                new ResultDeviceHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(BtDevice result) {

                        if (result != null) {
                            try {
                                // As in the other login, a failed write returns early, so the
                                // firmware version and company below stay unchanged.
                                mDeviceDao.createOrUpdate(result);

                                // set device properties
                                BundleSettings.setSecureUserModeEnabled(result.getConfiguredHW() != null
                                        && result.isUserCoupleCodeDefined());
                                BundleSettings.setFsFirmwareVersion(result.getSwVersion());
                                CompanyEnum company = result.getCompany();
                                if (company != null) {
                                    EkeyApplication.getApp().setCompany(company);
                                    BundleSettings.setCompany(company.getValue());
                                } else {
                                    EkeyApplication.getApp().setCompany(CompanyEnum.OEM);
                                    BundleSettings.setCompany(CompanyEnum.OEM.getValue());
                                }

                            } catch (SQLException e) {
                                handler.onServiceError(e);
                                e.printStackTrace();
                                return;
                            }
                            handler.onServiceResult(result);
                        } else {
                            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                        }
                    }
                }, true);
    }

    /**
     * updateDimmed and updateBluetoothOn send the same PUT of the whole device object, so whatever
     * the caller set on the device goes to the hardware.
     */
    @Override
    public void updateDimmed(BtDevice device, final ResultVoidHandler handler) {
        updateLedAndBt(device, handler);
    }

    /**
     * Identical to updateDimmed; both delegate to updateLedAndBt.
     */
    @Override
    public void updateBluetoothOn(BtDevice device, final ResultVoidHandler handler) {
        updateLedAndBt(device, handler);
    }

    /**
     * The device is the request body and the caller's handler is attached directly, so on success
     * no database row or setting is updated here.
     */
    private void updateLedAndBt(BtDevice device, final ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device", null, device,
                handler, true);

    }

    /**
     * Logs in with an explicit device code sent as appCode, passing false for the app code flag.
     * On success, the given code becomes the stored secure device code. The reply is handled as in
     * login: database write first, then settings, then the result.
     */
    @Override
    public void loginSecCode(String strSerialnumber, final String strDeviceCode,
            final ResultDeviceHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", strSerialnumber));
        params.add(new BluetoothParam("appCode", strDeviceCode));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device", params, null,
                new ResultDeviceHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(BtDevice result) {

                        if (result != null) {
                            try {
                                // A database failure returns before the device code is stored, so
                                // a code is kept only after a successful write.
                                mDeviceDao.createOrUpdate(result);

                                // set device properties
                                BundleSettings.setSecureDeviceCode(strDeviceCode);
                                BundleSettings.setSecureUserModeEnabled(result.getConfiguredHW() != null
                                        && result.isUserCoupleCodeDefined());

                                CompanyEnum company = result.getCompany();
                                if (company != null) {
                                    EkeyApplication.getApp().setCompany(company);
                                    BundleSettings.setCompany(company.getValue());
                                } else {
                                    EkeyApplication.getApp().setCompany(CompanyEnum.OEM);
                                    BundleSettings.setCompany(CompanyEnum.OEM.getValue());
                                }

                            } catch (SQLException e) {
                                handler.onServiceError(e);
                                e.printStackTrace();
                                return;
                            }
                            handler.onServiceResult(result);
                        } else {
                            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                        }

                    }
                }, false);

    }

    /**
     * Sends DELETE on the device resource. Local settings and the database are cleared through
     * resetAppData only after the device confirms, and before the caller sees the result. On
     * error, nothing local is touched.
     */
    @Override
    public void resetScanSystem(String strSerialnumber, final ResultVoidHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", strSerialnumber));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device", params, null,
                new ResultVoidHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(Void result) {
                        resetAppData();
                        handler.onServiceResult(result);
                    }
                }, true);
    }

    /**
     * Restores the stored codes, serial number, device MAC and firmware settings to fixed
     * defaults, re-enables the app code, wipes the database and drops any Bluetooth connection.
     */
    @Override
    public void resetAppData() {
        BundleSettings.setSecureAppCode("9999");
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setAppCodeEnabled(true);
        BundleSettings.setDeviceMac("");
        BundleSettings.clearFirmwareSettings(EkeyApplication.getApp().getApplicationContext());

        // clean database
        DatabaseHelper dbh = new DatabaseHelper(EkeyApplication.getApp().getApplicationContext());
        // Uses its own helper, closed right after the reset, separate from the DAOs this object
        // holds.
        dbh.resetDatabase();
        dbh.close();

        // disconnect if necessary
        BluetoothManager.getInstance().onConnectionLost();
    }

    /**
     * Clears only the connection-related settings (device code, serial number, MAC) and
     * disconnects. The app code, firmware settings and database stay as they are.
     */
    @Override
    public void resetBTConnection() {
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setDeviceMac("");

        // disconnect if necessary
        BluetoothManager.getInstance().onConnectionLost();
    }

    /**
     * Disconnects without changing any stored setting or database row.
     */
    @Override
    public void disconnectBT() {
        // disconnect if necessary
        BluetoothManager.getInstance().onConnectionLost();
    }

    /**
     * Each code is sent only when non-empty, under its own parameter name, so a call with all
     * three empty sends a PUT with an empty parameter list. Stored codes in BundleSettings are not
     * changed here; the wrapper only forwards the device outcome.
     */
    @Override
    public void changeAppAndHWCode(String strNewDeviceCode, String strNewCMCode,
            String strNewUserCode, final ResultVoidHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        if (!TextUtils.isEmpty(strNewDeviceCode)) {
            params.add(new BluetoothParam("appCode", strNewDeviceCode));
        }
        if (!TextUtils.isEmpty(strNewCMCode)) {
            params.add(new BluetoothParam("hwCode", strNewCMCode));
        }
        if (!TextUtils.isEmpty(strNewUserCode)) {
            params.add(new BluetoothParam("UserCode", strNewUserCode));
        }
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device", params,
                null, new ResultVoidHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(Void result) {
                        handler.onServiceResult(result);
                    }
                }, true);
    }

    /**
     * The 150 ms wait blocks the calling thread first. With mode Both, both branches run, so the
     * handler can be called twice: once from the database read and once after the device refresh.
     */
    @Override
    public void getUser(final ResultListUserHandler handler, ServiceRqMode mode) {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (needsBluetooth(mode)) {
            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/user", null,
                    null, new ResultListUserHandler() {

                        @Override
                        protected void onError(Exception exception) {
                            handler.onServiceError(exception);
                        }

                        @Override
                        protected void onResult(List<User> result) {

                            // update user on database
                            try {
                                // The device list is merged into the database first; an update
                                // failure is dropped and the list is still re-read below.
                                DatabaseManager.getInstance().updateUsers(result);
                            } catch (SQLException e) {}

                            // then return it to listener
                            try {
                                // Answers from the database rather than from the device reply, so
                                // the caller sees the stored state after the merge.
                                DatabaseManager.getInstance().getUser(
                                        new ResultListUserHandler() {

                                            @Override
                                            protected void onDbResult(List<User> result) {
                                                handler.onServiceResult(result);
                                            }

                                            @Override
                                            protected void onError(Exception exception) {
                                                handler.onServiceError(exception);
                                            }

                                        });
                            } catch (SQLException e) {
                                handler.onServiceError(e);
                            }
                        }
                    }, true);
        }

        // Database mode passes the caller's handler straight to DatabaseManager.
        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getUser(handler);
            } catch (SQLException e) {
                handler.onServiceError(e);
            }
        }
    }

    /**
     * The local user row is deleted only after the device confirms. A SQLException there is
     * dropped, and the handler still receives success.
     */
    @Override
    public void deleteUser(final int userId, final ResultVoidHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("userId", String.valueOf(userId)));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device/user", params,
                null, new ResultVoidHandler() {

                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(Void result) {
                        try {
                            DatabaseManager.getInstance().deleteUser(userId);
                        } catch (SQLException e) {}
                        handler.onServiceResult(result);
                    }
                }, true);
    }

    /**
     * Same order as deleteUser: a device PUT with the user as body, then the local update, whose
     * failure does not change the reported success.
     */
    @Override
    public void updateUser(final User user, final ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device/user", null, user,
                new ResultVoidHandler() {

                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(Void result) {
                        try {
                            DatabaseManager.getInstance().updateUser(user);
                        } catch (SQLException e) {}
                        handler.onServiceResult(result);
                    }
                }, true);
    }

    /**
     * Only the name is sent. The device returns the created user, whose id is copied onto the
     * caller's object before that object is stored and returned.
     */
    @Override
    public void createUser(final User user, final ResultUserHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("userName", user.getName()));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.POST, "device/user", params,
                null, new ResultUserHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(User result) {
                    	Log.d(getClass().getName(),"Created user");
                        super.onResult(result);
                        if (result != null) {
                            try {
                                user.setId(result.getId());
                                DatabaseManager.getInstance().createUser(user);
                            } catch (SQLException e) {}
                            // The handler gets the caller's user object carrying the
                            // device-assigned id, even if the database insert failed.
                            handler.onServiceResult(user);
                        } else {
                            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                        }
                    }
                }, true);
    }

    /**
     * The device reply replaces this user's access rows in the database, and the handler then gets
     * a fresh database read. A null list becomes an Unkown HWException.
     */
    @Override
    public void getAccessRightsByUser(final int userId, final ResultListAccessHandler handler,
            ServiceRqMode mode) {
        if (needsBluetooth(mode)) {
            ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
            params.add(new BluetoothParam("userId", String.valueOf(userId)));

            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/access", params,
                    null, new ResultListAccessHandler() {

                        @Override
                        protected void onError(Exception exception) {
                            handler.onServiceError(exception);
                        }

                        @Override
                        protected void onResult(final List<Access> accessList) {
                            super.onResult(accessList);
                            if (accessList != null) {

                                // update database
                                try {
                                    DatabaseManager.getInstance().updateAccessRightsByUser(
                                            accessList, userId);
                                } catch (SQLException e) {
                                    // An update failure is reported here, yet the read below still
                                    // runs, so the handler can receive an error followed by a
                                    // result.
                                    handler.onServiceError(e);
                                }

                                // return new data
                                try {
                                    DatabaseManager.getInstance().getAccessRightsByUser(userId,
                                            new ResultListAccessHandler() {

                                                @Override
                                                protected void onDbResult(List<Access> result) {
                                                    handler.onServiceResult(result);
                                                }
                                            });
                                } catch (SQLException e) {
                                    handler.onServiceError(e);
                                }
                            } else {
                                handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                            }
                        }
                    }, true);
        }

        // Runs regardless of the Bluetooth branch; with Both, the handler is called from each.
        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getAccessRightsByUser(userId, handler);
            } catch (SQLException e) {
                handler.onServiceError(e);
            }
        }

    }

    /**
     * Same flow as getAccessRightsByUser but keyed by relay id, except that a failed database
     * update is dropped rather than reported.
     */
    @Override
    public void getAccessRightsByRelay(final int relayId, final ResultListAccessHandler handler,
            ServiceRqMode mode) {
        if (needsBluetooth(mode)) {
            ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
            params.add(new BluetoothParam("relayId", String.valueOf(relayId)));

            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/access", params,
                    null, new ResultListAccessHandler() {

                        @Override
                        protected void onError(Exception exception) {
                            handler.onServiceError(exception);
                        }

                        @Override
                        protected void onResult(final List<Access> result) {
                            super.onResult(result);
                            if (result != null) {

                                // update database
                                try {
                                    DatabaseManager.getInstance().updateAccessRightsByRelay(result,
                                            relayId);
                                } catch (SQLException e) {}

                                // return new data
                                try {
                                    DatabaseManager.getInstance().getAccessRightsByRelay(relayId,
                                            new ResultListAccessHandler() {

                                                @Override
                                                protected void onDbResult(List<Access> result) {

                                                    handler.onServiceResult(result);
                                                }
                                            });
                                } catch (SQLException e) {
                                    handler.onServiceError(e);
                                }
                            } else {
                                handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                            }
                        }
                    }, true);
        }

        // Database mode hands the caller's handler directly to DatabaseManager; with Both, this
        // answer comes in addition to the refreshed one.
        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getAccessRightsByRelay(relayId, handler);
            } catch (SQLException e) {
                handler.onServiceError(e);
            }
        }
    }

    /**
     * A right lacking a user or relay is rejected with an Unkown HWException without contacting
     * the device. Otherwise, the user id goes into the URL path and the whole right is the body.
     * The wrapper is built with the caller's handler timeout.
     */
    @Override
    public void createAccessRight(final Access right, final ResultVoidHandler handler) {

        if (right.getUser() != null && right.getRelay() != null) {
            BluetoothManager.getInstance().sendRequest(
                    BluetoothAction.POST,
                    "device/user/" + right.getUser().getId() + "/access",
                    null,
                    right,
                    new ResultVoidHandler(handler.getTimeout()) {

                        @Override
                        protected void onError(Exception exception) {
                            handler.onServiceError(exception);
                        }

                        @Override
                        protected void onResult(Void result) {
                            // Unlike the user and relay updates, a database failure here is
                            // reported as an error, and success is sent only after the local
                            // insert.
                            try {
                                DatabaseManager.getInstance().createAccess(right);
                                handler.onServiceResult(null);
                            } catch (SQLException e) {
                                handler.onServiceError(e);
                            }
                        }
                    }, true);
        } else {
            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
        }

    }

    /**
     * Requires both user and relay objects, but the request is keyed by the right's userId,
     * fingerId and relayId values. A failed local delete after device success is dropped.
     */
    @Override
    public void deleteAccessRight(final Access right, final ResultVoidHandler handler) {
        if (right.getUser() != null && right.getRelay() != null) {
            ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
            params.add(new BluetoothParam("userId", String.valueOf(right.getUserId())));
            params.add(new BluetoothParam("fingerId", String.valueOf(right.getFingerIdInt())));
            params.add(new BluetoothParam("relayId", String.valueOf(right.getRelayId())));
            BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device/access",
                    params, null, new ResultVoidHandler() {
                        @Override
                        protected void onError(Exception exception) {
                            handler.onServiceError(exception);
                        }

                        @Override
                        protected void onResult(Void result) {
                            try {
                                DatabaseManager.getInstance().deleteAccess(right);
                            } catch (SQLException e) {}
                            handler.onServiceResult(result);
                        }
                    }, true);
        } else {
            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
        }
    }

    /**
     * As in getUser, the call waits 150 ms first. Here, though, the Bluetooth branch returns the
     * device list as received instead of re-reading the database after the merge.
     */
    @Override
    public void getRelays(final ResultListRelayHandler handler, ServiceRqMode mode) {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (needsBluetooth(mode)) {
            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/relay", null,
                    null, new ResultListRelayHandler() {

                        @Override
                        protected void onError(Exception exception) {
                            handler.onServiceError(exception);
                        }

                        @Override
                        protected void onResult(List<Relay> result) {
                            try {
                                DatabaseManager.getInstance().updateRelays(result);
                            } catch (SQLException e) {}
                            // Reached even when the database merge failed.
                            handler.onServiceResult(result);
                        }
                    }, true);
        }

        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getRelays(handler);
            } catch (SQLException e) {
                handler.onServiceError(e);
            }
        }
    }

    /**
     * Device PUT first, then the local relay row; a database error is ignored and success is still
     * reported.
     */
    @Override
    public void updateRelay(final Relay relay, final ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device/relay", null, relay,
                new ResultVoidHandler() {

                    @Override
                    protected void onError(Exception exception) {
                        handler.onServiceError(exception);
                    }

                    @Override
                    protected void onResult(Void result) {
                        try {
                            DatabaseManager.getInstance().updateRelay(relay);
                        } catch (SQLException e) {}
                        handler.onServiceResult(result);
                    }
                }, true);
    }

    /**
     * Returns a new array holding bSource[start] up to but not including bSource[end], so it needs
     * 0 <= start <= end <= bSource.length. Example: start 2048, end 2500 gives 452 bytes.
     */
    private byte[] copyArray(final byte[] bSource, int start, int end) {
        final byte[] bNew = new byte[end - start];
        for (int i = start; i < end; ++i) {
            bNew[i - start] = bSource[i];
        }
        return bNew;
    }

    /**
     * Locks the application and slices the image. Package 1 is sent here and every later package
     * from packageHandler's success callback, so only one package is in flight at a time. An error
     * goes to the handler and stops the chain; the remaining packages are not sent.
     */
    @Override
    public void updateFirmware(final byte[] data, final FirmwareResultHandler handler,
            final int type) {

        EkeyApplication.getApp().setLocked(true);

        // One more than the number of whole packages: 2500 bytes gives 2500 / 1024 + 1 = 3
        // packages of 1024, 1024 and 452 bytes. 2048 bytes also gives 3, and the last one is
        // empty.
        final int packageCount = data.length / MAX_PACKAGE_SIZE + 1;

        // Create a list with all packages of this firmware.
        final List<byte[]> packages = new ArrayList<byte[]>(packageCount);
        byte[] bPackage = null;
        for (int i = 0; i < packageCount; ++i) {
            bPackage = copyArray(data, i * MAX_PACKAGE_SIZE,
                    Math.min(data.length, (i + 1) * MAX_PACKAGE_SIZE));
            packages.add(bPackage);
        }

        // Reused for every package by passing itself as the handler of the next request; the
        // packages list shrinks by one per success.
        final ResultVoidHandler packageHandler = new ResultVoidHandler() {

            @Override
            protected void onResult(Void result) {
                // A package was sent successfully
                // -> remove it from the list and notify the handler
                packages.remove(0);
                // Reports total and sent count: with 3 packages, after the first success 2 remain,
                // so this reports (3, 1).
                handler.onServiceProgress(packageCount,
                        packageCount - packages.size());

                // Cancellation is seen only here, after a package succeeds; a package already sent
                // is never interrupted.
                if (packages.isEmpty() == false && tryCancelUpdate == false) {
                    final FirmwareBytes content = new FirmwareBytes(packages.get(0));
                    ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
                    // The next package number is one past the sent count: 3 - 2 + 1 = 2 after the
                    // first success.
                    params.add(new BluetoothParam("Id", String.valueOf(packageCount
                            - packages.size() + 1)));
                    params.add(new BluetoothParam("Typ", String.valueOf(type)));

                    params.add(new BluetoothParam("Len", String.valueOf(content.getData().length)));

                    // Send the next package
                    BluetoothManager.getInstance().sendRequest(BluetoothAction.POST,
                            "device/firmware", params, content, this, true);
                } else {
                    // No more packages or cancelled
                    if (tryCancelUpdate) {
                        // Clearing the flag before reporting lets a later updateFirmware start
                        // normally.
                        tryCancelUpdate = false;
                        handler.onServiceCancelled(null);
                    } else {
                        handler.onServiceResult(null);
                    }
                }
            }

            @Override
            protected void onError(Exception exception) {
                handler.onServiceError(exception);
            }
        };

        // A cancel requested before this call skips sending altogether and is reported as
        // cancelled.
        if (tryCancelUpdate == false) {
            // Start with the first package
            final ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
            params.add(new BluetoothParam("id", "1"));
            FirmwareBytes content = new FirmwareBytes(packages.get(0));
            params.add(new BluetoothParam("Typ", String.valueOf(type)));
            params.add(new BluetoothParam("Len", String.valueOf(content.getData().length)));
            BluetoothManager.getInstance().sendRequest(BluetoothAction.POST, "device/firmware",
                    params, content, packageHandler, true);
        } else {
            tryCancelUpdate = false;
            // Tell the handler that the update was canceled
            handler.onServiceCancelled(null);
        }
    }

    /**
     * Only sets the flag. A running update stops after its current package succeeds; if none is
     * running, the next updateFirmware call reports cancellation immediately.
     */
    @Override
    public void cancelFirmwareUpdate() {
        tryCancelUpdate = true;
    }

    /**
     * The relay id is part of the path. The caller's handler gets the outcome directly, and
     * nothing local changes.
     */
    @Override
    public void openRelay(int relayId, ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.POST,
                "device/relay/" + relayId + "/open", null, null, handler, true);
    }

    /**
     * A DELETE on device/access with no parameters, which sets it apart from deleteAccessRight;
     * the caller's handler is passed straight through.
     */
    @Override
    public void cancelAccessRightCreation(ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device/access", null,
                null, handler, true);
    }

    /**
     * Bluetooth and Both select the device branch; Database and Both select the database branch,
     * so Both runs both.
     */
    private boolean needsBluetooth(ServiceRqMode mode) {
        return mode == ServiceRqMode.Bluetooth || mode == ServiceRqMode.Both;
    }

    private boolean needsDb(ServiceRqMode mode) {
        return mode == ServiceRqMode.Database || mode == ServiceRqMode.Both;
    }

}
