package at.ekey.oem.hwservice.service;

import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.hwservice.handler.FirmwareResultHandler;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;

/**
 * Interface of the hardware service.
 *
 *
 */
public interface HWService {

    void disconnectBT();

    /**
     * Logges in with the specified serial number.
     *
     * @param serialnumber      the serial number of the device.
     * @param handlerV2         the callback, which is called to retrieve the real
     *                          <code>SingleDeviceResp</code> object.
     */
    void login(String serialnumber, ResultDeviceHandler handlerV2);

    /**
     * sendAppCode selects whether the stored app code is added to this login.
     */
    void login(String serialnumber, ResultDeviceHandler handlerV2, boolean sendAppCode);

    /**
     * Logges in with the specified serial number and second code.
     *
     * @param serialnumber      the serial number of the device.
     * @param secCode           the second code, which will be given by
     *                          the <code>SingleDeviceResp</code> object.
     * @param deviceCallback    the callback, which is called to retrieve the real
     *                          <code>SingleDeviceResp</code> object.
     */
    void loginSecCode(String serialnumber, String secCode, ResultDeviceHandler deviceCallback);

    /**
     * Resets the whole device.
     *
     * @param serialnumber		the serial number of the device to reset.
     * @param resultVoidHandlerV2   the callback, which is called to retrieve the real
     *                          <code>SingleDeviceResp</code> object.
     */
    void resetScanSystem(String serialnumber, ResultVoidHandler resultVoidHandlerV2);

    void resetAppData();

    void resetBTConnection();

    /**
     * Gets all relays.
     *
     * @param listener  the callback, which is called to retrieve the real
     *                  <code>DeviceRelayResp</code> object.
     */
    void getRelays(ResultListRelayHandler listener, ServiceRqMode rqMode);

    /**
     * Opens the relay, which belongs to the specified id.
     *
     * @param id	the id of the relay.
     * @param listener  the callback, which is called to retrieve the real
     *                  <code>RelayResp</code> object.
     */
    void openRelay(int id, ResultVoidHandler listener);

    /**
     * Gets all users.
     *
     * @param listener  the callback, which is called to retrieve the real <code>UserListResp</code> object.
     */
    void getUser(ResultListUserHandler listener, ServiceRqMode rqMode);

    /**
     * Creates the given user.
     *
     * @param user      the user.
     * @param listener  the callback, which is called to retrieve the real <code>UserResp</code> object.
     */
    void createUser(User user, ResultUserHandler listener);

    /**
     * Updates the given user.
     *
     * @param user      the user with the updated data.
     * @param listener  the callback, which is called to retrieve the real <code>UserIdResp</code> object.
     */
    void updateUser(User user, ResultVoidHandler listener);

    /**
     * Deletes the user with the specified id.
     *
     * @param userId    the id of the user.
     * @param listener  the listener, which is called to retrieve the real <code>UserIdResp</code> object.
     */
    void deleteUser(int userId, ResultVoidHandler listener);

    /**
     * Returns all access rights belonging to the user with the specified id.
     *
     * @param id        the user id
     * @param listener  the callback, which is called to retrieve the real <code>AccessListResp</code> object.
     */
    void getAccessRightsByUser(int id, ResultListAccessHandler listener, ServiceRqMode rqMode);

    /**
     * Returns all access rights belonging to the relay with the specified id.
     *
     * @param id        the relay id
     * @param listener  the callback, which is called to retrieve the real <code>AccessListResp</code> object.
     */
    void getAccessRightsByRelay(int id, ResultListAccessHandler listener, ServiceRqMode rqMode);

    /**
     * Creates the given access right.
     *
     * @param access    the access right.
     * @param listener  the callback, which is called to retrieve the real <code>Resp</code> object.
     */
    void createAccessRight(Access access, ResultVoidHandler listener);

    /**
     * Cancels the access right creation.
     *
     * @param listener 	the callback, which is called to retrieve the real <code>Resp</code> object.
     */
    void cancelAccessRightCreation(ResultVoidHandler listener);

    /**
     * Deletes the given access right.
     *
     * @param access    the access right.
     * @param listener  the callback, which is called to retrieve the real <code>Resp</code> object.
     */
    void deleteAccessRight(Access access, ResultVoidHandler listener);

    /**
     * Updates the given relay.
     *
     * @param relay     the updated relay
     * @param listener  the callback, which is called to retrieve the real <code>Resp</code> object.
     */
    void updateRelay(Relay relay, ResultVoidHandler listener);

    /**
     * Changes the app code and hw code.
     * @param appcode	the app code
     * @param hwcode	the hw code
     * @param usercode	the user code.
     * @param resultListener		the resultHandler that should be called if the updating was successful.
     */
    void changeAppAndHWCode(String appcode, String hwcode, String usercode, ResultVoidHandler resultListener);

    /**
     * Updates the bluetooth state.
     *
     * @param device        the device data
     * @param handler       the resultHandler that should be called if the updating was successful.
     */
    void updateBluetoothOn(BtDevice device, ResultVoidHandler handler);

    /**
     * Updates the dim values of the scansystem
     *
     * @param device        the device data
     * @param handler      the resultHandler that should be called if the updating was successful.
     */
    void updateDimmed(BtDevice device, ResultVoidHandler handler);

    /**
     * Progress is reported through FirmwareResultHandler.onProgress on the UI thread.
     */
    void updateFirmware(byte[] firmware, FirmwareResultHandler handler, int firmwareType);

    void getDeviceStatus(String code, ResultDeviceHandler handler);

    /**
     * Cancel the firmware update.
     */
    void cancelFirmwareUpdate();

    /**
     * Database answers from cache, Bluetooth asks the device; with Both, cached data reaches
     * onDbResult only until the live result arrives.
     */
    public enum ServiceRqMode {Database, Bluetooth, Both}
}
