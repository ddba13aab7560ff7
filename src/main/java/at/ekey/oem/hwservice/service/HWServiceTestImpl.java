/*
 * Acts as the demo HWService, answering device calls without hardware. It answers login with a
 * fixed BtDevice when the serial number matches a fixed prefix. App, device and user codes are
 * kept in BundleSettings. User, access-right and relay operations are read and written in the
 * local database through DatabaseManager, and SQL errors are passed to the callback's
 * onServiceError.
 */
package at.ekey.oem.hwservice.service;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.database.DatabaseManager;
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

@SuppressWarnings("unchecked")
public class HWServiceTestImpl implements HWService {

    Dao<BtDevice, Long> mDeviceDao;

    public HWServiceTestImpl() {

    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void login(String serialnumber, ResultDeviceHandler callback) {
        // Only serial numbers starting with the fixed prefix yield a device; any other number
        // reports NotFound. A null serial number throws here, before the callback is reached.
        BtDevice device = null;
        if (serialnumber.startsWith("80164940120")) {
            device = new BtDevice("6030515", 4,
                    "80164940120164", "1493231", "80004312120004",
                    false, BrightnessEnum.BrightnessDimmed, 4455778554235698L,
                    "1100110110000000", CompanyEnum.OEM);
        }

        simDelay();
        if (device != null) {
            // Secure user mode is turned on only when the device has configured hardware and a
            // user couple code is defined.
            BundleSettings.setSecureUserModeEnabled(device.getConfiguredHW() != null && device.isUserCoupleCodeDefined());
            callback.onServiceResult(device);
        } else {
            callback.onServiceError(new HWException(HWExceptionEnum.NotFound));
        }
    }

    @Override
    public void updateBluetoothOn(BtDevice device, ResultVoidHandler callback) {
        callback.onServiceResult(null);
    }

    @Override
    public void updateDimmed(BtDevice device, ResultVoidHandler callback) {
        callback.onServiceResult(null);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void loginSecCode(String serialnumber, String deviceCode,
                             ResultDeviceHandler callback) {

        // Both conditions must hold. A matching serial with a device code that differs from the
        // stored one gives AccessDenied.
        if (serialnumber.startsWith("80164940120")
                && deviceCode.equals(BundleSettings.getSecureDeviceCode())) {
            BtDevice device = new BtDevice("6030515", 4,
                    "80164940120164", "1493231", "80004312120004",
                    false, BrightnessEnum.BrightnessDimmed, 4455778554235698L,
                    "1100110110000000", CompanyEnum.OEM);

            simDelay();
            // The code stored here equals the one just compared, so the stored value stays the
            // same.
            BundleSettings.setSecureDeviceCode(deviceCode);

            BundleSettings.setSecureUserModeEnabled(device.getConfiguredHW() != null && device.isUserCoupleCodeDefined());

            device.getCompany();
            callback.onServiceResult(device);
        } else {
            callback.onServiceError(new HWException(HWExceptionEnum.AccessDenied));
        }

    }

    @Override
    public void resetScanSystem(String serialnumber, ResultVoidHandler callback) {
        simDelay();
        // Reuses the full app reset, so resetting the scan system also clears every stored code
        // and the database before reporting success.
        resetAppData();
        callback.onServiceResult(null);
    }

    @Override
    public void resetAppData() {
        // Sets the app code back to its fixed default and turns the app-code check back on, while
        // the device and user codes are set to empty strings.
        BundleSettings.setSecureAppCode("9999");

        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSecureUserCode("");
        // Sets the serial number to "-1" in place of a real serial.
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setAppCodeEnabled(true);
        BundleSettings.clearFirmwareSettings(EkeyApplication.getApp().getApplicationContext());
        // A new DatabaseHelper is built on the application context just to reset the database.
        new DatabaseHelper(EkeyApplication.getApp().getApplicationContext()).resetDatabase();
    }

    @Override
    public void resetBTConnection() {
        // Unlike resetAppData, this clears only the connection data (device code, serial number
        // and MAC). The app code, user code and database are left unchanged.
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setDeviceMac("");
    }


    @Override
    public void changeAppAndHWCode(String appCode, String hwCode,
                                   String userCode, ResultVoidHandler callback) {
        // All three codes are stored exactly as given, with no check that they are well formed.
        simDelay();
        BundleSettings.setSecureAppCode(appCode);

        BundleSettings.setSecureDeviceCode(hwCode);
        BundleSettings.setSecureUserCode(userCode);
        callback.onServiceResult(null);

    }

    // USER ------------------------------------------------------------ //

    @Override
    public void getUser(ResultListUserHandler callback, ServiceRqMode rqType) {
        simDelay();
        try {
            // The result list is delivered by DatabaseManager straight to the callback. rqType is
            // not used by this implementation.
            DatabaseManager.getInstance().getUser(callback);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void deleteUser(int id, ResultVoidHandler callback) {
        simDelay();
        try {
            DatabaseManager.getInstance().deleteUser(id);
            callback.onServiceResult(null);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void updateUser(User user, ResultVoidHandler callback) {
        simDelay();
        try {
            DatabaseManager.getInstance().updateUser(user);
            callback.onServiceResult(null);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void createUser(User user, ResultUserHandler callback) {
        simDelay();
        int lastId = 0;
        try {
            // Ids are assigned here by scanning the user table, not taken from the caller's User.
            Dao<User, Integer> dao = DatabaseManager.getInstance().getUserDao();

            // use the first free id
            while (dao.idExists(lastId)) {
                // Counts up from 0 until it finds an id not in use. For example, with ids 0, 1 and
                // 3 taken, the loop checks 0 and 1, stops at 2, and the user gets id 2.
                lastId++;
            }
            user.setId(lastId);
            // The caller's User object has its id set, so the same object passed to
            // onServiceResult carries the new id.
            DatabaseManager.getInstance().createUser(user);
            callback.onServiceResult(user);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    // ACCESS RIGHT --------------------------------------------------------------------------- //
    @Override
    public void getAccessRightsByUser(int userId, ResultListAccessHandler callback, ServiceRqMode rqType) {
        simDelay();
        try {
            // Reads the user's access rights from the database, and the callback receives them
            // from DatabaseManager.
            DatabaseManager.getInstance().getAccessRightsByUser(userId, callback);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void getAccessRightsByRelay(int relayId, ResultListAccessHandler callback, ServiceRqMode rqType) {
        simDelay();
        try {
            // Does the same lookup as by user, but keyed by relay id.
            DatabaseManager.getInstance().getAccessRightsByRelay(relayId, callback);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void createAccessRight(Access access, ResultVoidHandler callback) {
        try {
            // Blocks the calling thread for 10.5 seconds before storing the access right. An
            // interrupt is only printed, and the access right is still created.
            Thread.sleep(10500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            DatabaseManager.getInstance().createAccess(access);
            callback.onServiceResult(null);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void cancelAccessRightCreation(ResultVoidHandler callback) {
        // Reports success at once, as there is no pending creation to stop.
        callback.onServiceResult(null);
    }

    @Override
    public void deleteAccessRight(Access access, ResultVoidHandler callback) {
        simDelay();
        try {
            // A failed database delete reaches the callback as an error, not as success.
            DatabaseManager.getInstance().deleteAccess(access);
            callback.onServiceResult(null);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void getDeviceStatus(String serialnumber, ResultDeviceHandler callback) {
        // Device status is obtained by running login again, so it returns the same fixed device or
        // NotFound.
        login(serialnumber, callback);
    }

    @Override
    public void getRelays(ResultListRelayHandler callback, ServiceRqMode rqType) {
        simDelay();
        try {
            // Relays come from the local database, and rqType is ignored here.
            DatabaseManager.getInstance().getRelays(callback);
        } catch (SQLException e) {
            callback.onServiceError(e);
        }
    }

    @Override
    public void updateRelay(Relay relay, ResultVoidHandler callback) {
        simDelay();
        try {
            DatabaseManager.getInstance().updateRelay(relay);
            callback.onServiceResult(null);
        } catch (SQLException e) {
            // The stack trace is printed and the error is also passed to the callback.
            e.printStackTrace();
            callback.onServiceError(e);
        }
    }

    @Override
    public void updateFirmware(byte[] coreData, FirmwareResultHandler callback, final int firmwareType) {
        // Reports success without reading coreData or firmwareType.
        simDelay();
        callback.onServiceResult(null);
    }

    @Override
    public void cancelFirmwareUpdate() {
    }

    @Override
    public void openRelay(int relayId, ResultVoidHandler handler) {
        simDelay();
        // Any relay id reports success; the id is not checked against the database.
        handler.onServiceResult(null);
    }

    @Override
    public void disconnectBT() {

    }

    @Override
    public void login(String serialnumber, ResultDeviceHandler callback, boolean sendAppCode) {
        // The sendAppCode flag has no effect and this runs the two-argument login.
        login(serialnumber, callback);
    }

    private void simDelay() {
    }
}
