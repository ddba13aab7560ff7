/*
 * Stands in for the hardware service in demo mode, answering HWService calls from BundleSettings
 * and the local database instead of a device. Login succeeds only for serial numbers with one
 * fixed prefix and returns a hard-coded BtDevice; user, access and relay calls go to
 * DatabaseManager, which delivers list results to the handler itself. Methods marked @Background
 * run on a worker thread through the subclass HWServiceTestImpl_, so their handlers are called off
 * the UI thread. The codes written by changeAppAndHWCode and cleared by resetAppData or
 * resetBTConnection are the ones loginSecCode checks.
 */
package at.oem.ekey.hwservice.service;

import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.Access;
import at.oem.ekey.data.BtDevice;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.Relay;
import at.oem.ekey.data.User;
import at.oem.ekey.data.enums.BrightnessEnum;
import at.oem.ekey.data.enums.CompanyEnum;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.database.DatabaseHelper;
import at.oem.ekey.database.DatabaseManager;
import at.oem.ekey.hwservice.handler.FirmwareResultHandler;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultDeviceHandler;
import at.oem.ekey.hwservice.handler.ResultListAccessHandler;
import at.oem.ekey.hwservice.handler.ResultListRelayHandler;
import at.oem.ekey.hwservice.handler.ResultListUserHandler;
import at.oem.ekey.hwservice.handler.ResultUserHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

@EBean()
public class HWServiceTestImpl implements HWService {

    Dao<BtDevice, Long> mDeviceDao;

    public void cancelFirmwareUpdate(){

    }

    /**
     * Any serial starting with the prefix yields the same device whatever the remaining digits;
     * any other serial reports NotFound through onServiceError. Secure user mode is switched on
     * only if the device has configured hardware and a user couple code, and switched off
     * otherwise.
     */
    @Background
    public void login(String serialnumber, ResultDeviceHandler resultHandler) {
        BtDevice dev = null;
        if (serialnumber.startsWith("80164940120")) {
            dev = new BtDevice("6030515", 4, "80164940120164", "1493231",
                    "80004312120004", false, BrightnessEnum.BrightnessDimmed, 4455778554235698l,
                    "1100110110000000", CompanyEnum.OEM);
        }

        simDelay();

        if (dev != null) {
            BundleSettings.setSecureUserModeEnabled(dev.getConfiguredHW() != null
                    && dev.isUserCoupleCodeDefined());
            resultHandler.onServiceResult(dev);
        } else {
            resultHandler.onServiceError(new HWException(HWExceptionEnum.NotFound));
        }
    }

    public void login(String serialnumber, ResultDeviceHandler resultHandler, boolean sendAppCode) {

    }

    public void loginSecCode(String serialnumber, String deviceCode, ResultDeviceHandler resultHandler) {
        if (serialnumber.startsWith("80164940120") && deviceCode.equals(BundleSettings.getSecureDeviceCode())) {
            BtDevice dev = new BtDevice("6030515", 4, "80164940120164", "1493231",
                    "80004312120004", false, BrightnessEnum.BrightnessDimmed, 4455778554235698l,
                    "1100110110000000", CompanyEnum.OEM);
            simDelay();
            BundleSettings.setSecureDeviceCode(deviceCode);
            BundleSettings.setSecureUserModeEnabled(dev.getConfiguredHW() != null
                    && dev.isUserCoupleCodeDefined());

            dev.getCompany();
            resultHandler.onServiceResult(dev);
        } else {
            resultHandler.onServiceError(new HWException(HWExceptionEnum.AccessDenied));
        }
    }

    private void simDelay() {
    }

    /**
     * Wipes local state before reporting success; the handler gets null because there is no result
     * value.
     */
    @Background
    public void resetScanSystem(String serialnumber, ResultVoidHandler resultVoidHandler) {
        simDelay();
        resetAppData();

        resultVoidHandler.onServiceResult(null);
    }

    /**
     * Sets the settings to fixed values (app code 9999, empty device and user codes, serial -1,
     * app code enabled), then clears firmware settings and resets the database through a new
     * DatabaseHelper. It runs on the caller's thread when called directly, and on the worker
     * thread when reached through resetScanSystem.
     */
    public void resetAppData() {
        BundleSettings.setSecureAppCode("9999");
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSecureUserCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setAppCodeEnabled(true);

        BundleSettings.clearFirmwareSettings (EkeyApplication.getApp().getApplicationContext());

        DatabaseHelper db = new DatabaseHelper(EkeyApplication.getApp().getApplicationContext());
        db.resetDatabase();
    }

    /**
     * Forgets only the connected device, meaning its device code, serial and MAC; unlike
     * resetAppData it keeps the app and user codes and the database.
     */
    @Override
    public void resetBTConnection() {
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setDeviceMac("");
    }

    /**
     * Stores all three codes as given, with no checks; hwCode becomes the value loginSecCode
     * compares against.
     */
    @Background
    public void changeAppAndHWCode(String appCode, String hwCode, String userCode, ResultVoidHandler resultVoidHandler) {
        simDelay();

        BundleSettings.setSecureAppCode(appCode);
        BundleSettings.setSecureDeviceCode(hwCode);
        BundleSettings.setSecureUserCode(userCode);

        resultVoidHandler.onServiceResult(null);

    }

    /**
     * DatabaseManager reports the list to the handler; this method only routes an SQLException
     * from getInstance or the query to onServiceError.
     */
    @Background
    public void getUser(ResultListUserHandler resultListHandler,
                        ServiceRqMode mode) {
        simDelay();
        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.getUser(resultListHandler);
        } catch (SQLException e) {
            resultListHandler.onServiceError(e);
        }
    }

    @Background
    public void deleteUser(int pUserId, ResultVoidHandler resultVoidHandler) {
        simDelay();

        try {

            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.deleteUser(pUserId);

            resultVoidHandler.onServiceResult(null);
        } catch (SQLException e) {
            resultVoidHandler.onServiceError(e);
        }

    }

    @Background
    public void updateUser(User updatedUser, ResultVoidHandler resultVoidHandler) {

        simDelay();

        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.updateUser(updatedUser);

            resultVoidHandler.onServiceResult(null);
        } catch (SQLException ex) {
            resultVoidHandler.onServiceError(ex);
        }

    }

    @Background
    public void createUser(User newUser, ResultUserHandler resultVoidHandler) {

        simDelay();
        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            Dao<User, Integer> userDao = dbm.getUserDao();

            // Example: with ids 0, 1 and 3 taken, the loop probes 0, 1 and 2 and stops at 2. Each
            // probe is one database lookup, so the cost grows with the run of used ids starting at
            // 0.
            int newUserId = 0;

            // first free id
            while (userDao.idExists(newUserId)) {
                newUserId = newUserId + 1;
            }

            // The id is set before the insert, so the handler receives the same object carrying
            // its assigned id.
            newUser.setId(newUserId);

            dbm.createUser(newUser);

            resultVoidHandler.onServiceResult(newUser);

        } catch (SQLException ex) {
            resultVoidHandler.onServiceError(ex);
        }

    }

    @Background
    public void getAccessRightsByUser(int userId, ResultListAccessHandler resultListHandler, ServiceRqMode mode) {
        simDelay();

        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.getAccessRightsByUser(userId, resultListHandler);
        } catch (SQLException e) {
            resultListHandler.onServiceError(e);
        }
    }

    @Background
    public void getAccessRightsByRelay(int relayId, ResultListAccessHandler resultListHandler, ServiceRqMode mode) {
        simDelay();
        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.getAccessRightsByRelay(relayId, resultListHandler);
        } catch (SQLException e) {
            resultListHandler.onServiceError(e);
        }
    }

    /**
     * Unlike the other calls, this one holds its thread for 10.5 seconds before writing; an
     * interrupt only prints the stack trace, and the write still happens.
     */
    @Background
    public void createAccessRight(Access newAccessRight, ResultVoidHandler resultVoidHandler) {
        // test code fuer simulation verzoegerung
        try {
            Thread.sleep(10500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // ende test code

        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.createAccess(newAccessRight);

            resultVoidHandler.onServiceResult(null);
        } catch (SQLException e) {
            resultVoidHandler.onServiceError(e);
        }

    }

    @Background
    public void deleteAccessRight(Access oldAccessRight, ResultVoidHandler resultVoidHandler) {
        simDelay();
        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.deleteAccess(oldAccessRight);

            resultVoidHandler.onServiceResult(null);
        } catch (SQLException e) {
            resultVoidHandler.onServiceError(e);
        }

    }

    @Background
    public void getRelays(ResultListRelayHandler resultListHandler,
                          ServiceRqMode mode) {
        simDelay();

        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            dbm.getRelays(resultListHandler);
        } catch (SQLException e) {
            resultListHandler.onServiceError(e);
        }
    }

    /**
     * This is the only method here that prints an SQLException's stack trace as well as passing it
     * to the handler.
     */
    @Background
    public void updateRelay(Relay relay, ResultVoidHandler resultVoidHandler) {
        simDelay();
        try {
            DatabaseManager dbManager = DatabaseManager.getInstance();
            dbManager.updateRelay(relay);
            resultVoidHandler.onServiceResult(null);
        } catch (SQLException e) {
            e.printStackTrace();
            resultVoidHandler.onServiceError(e);
        }

    }

    public void openRelay(int relayId, final ResultVoidHandler resultVoidHandler) {

    }

    /**
     * Reports success with a null result at once, on the caller's thread.
     */
    public void updateFirmware(final byte[] datFile, final FirmwareResultHandler firmwareResultHandler, final int firmwareType){
        simDelay();
        firmwareResultHandler.onServiceResult(null);
    }

    public void getDeviceStatus(String macAddress, ResultDeviceHandler resultHandler) {

    }

    /**
     * Reports success without changing the device or any stored setting.
     */
    @Override
    public void updateDimmed(BtDevice dev, ResultVoidHandler resultVoidHandler){
        resultVoidHandler.onServiceResult(null);
    }

    @Override
    public void updateBluetoothOn(BtDevice dev, ResultVoidHandler resultVoidHandler) {

    }

    /**
     * Reports success at once, on the caller's thread.
     */
    @Override
    public void cancelAccessRightCreation(ResultVoidHandler resultVoidHandler) {
        resultVoidHandler.onServiceResult(null);
    }

    @Override
    public void disconnectBT() {

    }

}
