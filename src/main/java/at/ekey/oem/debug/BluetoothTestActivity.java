/*
 * A debug screen in which each button sends one fixed request through an HWService and shows the
 * reply or error in a text dialog. Several of these requests are tagged for Bluetooth. onCreate
 * sets up the action bar and creates the service. onStart swaps the stored secure app code for a
 * fixed one and onDestroy writes the saved code back, so requests run under the fixed code while
 * the screen is alive. Every request passes an anonymous handler: onResult turns the result into
 * dialog text, and onError falls back to an "Unhandled Error" dialog only when handleBtError
 * returns false.
 */
package at.ekey.oem.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceImpl;

import java.util.List;

public class BluetoothTestActivity extends BaseActivity {

    /**
     * Created in onCreate and shared by every click method; it is null before that, so no click
     * may run earlier.
     */
    HWService service = null;
    /**
     * Never assigned in this class. clickConnect, clickLogin and clickReset read it as the device
     * serial, so a subclass must bind it before any of those buttons can be used.
     */
    EditText mTxtSerial;
    /**
     * Null means nothing has been saved yet, which is how onStart tells its first run from later
     * ones.
     */
    String mOldAppCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar shows only a finish button, titled "BtDebug"; tapping it closes the
        // activity.
        this.useActionBarFinishButtonOnly("BtDebug", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Runs after super.onCreate; every click method calls into this instance.
        service = new HWServiceImpl();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // use a fixed app code while testing; the previous one is restored in onDestroy
        // onStart runs again after every return from the background, when "9999" is already
        // stored, so only the first run saves the code.
        if (mOldAppCode == null) {
            mOldAppCode = BundleSettings.getSecureAppCode();
        }
        BundleSettings.setSecureAppCode("9999");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores what the first onStart saved; if onStart never ran, mOldAppCode is still null
        // and null is what gets written back.
        BundleSettings.setSecureAppCode(mOldAppCode);
    }

    /**
     * Not called from this class itself; the subclass calls it once its views are bound, so
     * mTxtSerial is available by the time randomTest runs.
     */
    protected void afterViews() {
        this.showEnableBluetoothDialog();

        randomTest();
    }

    private void randomTest() {
    }

    protected void clickConnect() {
        System.out.println("fubar try connect to " + mTxtSerial.getText().toString());
    }

    protected void clickLogin() {
        // The serial is read from the text field at click time, not cached, so edits take effect
        // on the next press. The resulting BtDevice is shown through its toString.
        service.login(mTxtSerial.getText().toString(), new ResultDeviceHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                // The handler's own onError has already run. A false return from handleBtError
                // means it did not deal with the exception, so the message goes to a dialog and
                // the stack trace is printed; the same pattern repeats in every click method
                // below.
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(BtDevice result) {
                showResponse("/GET/device Response", result.toString());
            }
        });
    }

    protected void clickUser() {
        // Reads the user list in Bluetooth mode; getListStr turns each user's toString into one
        // line of the dialog.
        service.getUser(new ResultListUserHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<User> result) {
                showResponse("/GET/device/user Response", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    protected void clickDeleteUser() {
        // Deletes the user with id 1. The Void result carries nothing, so reaching onResult alone
        // is shown as "Success".
        service.deleteUser(1, new ResultVoidHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/GET/device/user Response", "Success");
            }
        });
    }

    protected void clickUpdateUser() {
        // The update is a User built with id 1 and a replacement name.
        User user = new User(1, "newName");
        service.updateUser(user, new ResultVoidHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/GET/device/user Response", "Success");
            }
        });
    }

    protected void clickGetRelays() {
        // Reads all relays in Bluetooth mode and lists them one per line.
        service.getRelays(new ResultListRelayHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<Relay> result) {
                showResponse("/GET/device/relay", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    protected void clickUpdateRelay() {
        // Writes relay 1 with fixed settings and the Garage relay type.
        Relay relay = new Relay(1, "TestRelay", false, true, 4.5, Relay.RelayType.Garage);
        service.updateRelay(relay, new ResultVoidHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/PUT/device/relay Response", "Success");
            }
        });
    }

    protected void clickAccessUser() {
        // Reads the access rights of user id 1 in Bluetooth mode.
        service.getAccessRightsByUser(1, new ResultListAccessHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<Access> result) {
                showResponse("/GET/device/access", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    protected void clickAccessRelay() {
        // Same display as clickAccessUser, but the rights are selected by relay id 1.
        service.getAccessRightsByRelay(1, new ResultListAccessHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<Access> result) {
                showResponse("/GET/device/access", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    protected void clickAccessCreate() {
        // One access entry ties user 1, the left middle finger and relay 1 of type Alarm together,
        // and the whole object is passed to createAccessRight.
        Access access = new Access(new User(1, "Peter"), FingerEnum.FingerLeftMiddle, new Relay(1, "", true, true, 5.0, Relay.RelayType.Alarm));
        service.createAccessRight(access, new ResultVoidHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/POST/device/access", "Success");
            }
        });
    }

    protected void clickReset() {
        // Passes the serial from the text field to resetScanSystem; the dialog title names a
        // DELETE request.
        service.resetScanSystem(mTxtSerial.getText().toString(), new ResultVoidHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/DELETE/device", "Success");
            }
        });
    }

    protected void clickChangeCode() {
        // Passes three fixed string arguments to changeAppAndHWCode and shows "Success" when the
        // call completes without error.
        service.changeAppAndHWCode("6666", "44", "654321", new ResultVoidHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/PUT/device", "Success");
            }
        });
    }

    protected void clickChangeBrightness() {
        // Only the brightness is set on a fresh BtDevice; every other field keeps whatever the
        // BtDevice constructor gives it.
        BtDevice device = new BtDevice();
        device.setBrightness(BrightnessEnum.BrightnessDimmed);
        service.updateDimmed(device, new ResultVoidHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (handleBtError(ex) == false) {
                    showUnhandledError(ex);
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/PUT/device", "Success");
            }
        });
    }

    /**
     * Appends each element's toString followed by a newline, so a list [a, b] gives "a\nb\n" and
     * an empty list gives "". A null list throws at the loop.
     */
    private <T> String getListStr(List<T> list) {
        String strVal = "";
        for (T t : list) {
            strVal += t.toString() + "\n";
        }
        return strVal;
    }

    private void showUnhandledError(Exception ex) {
        // If the exception has no message, null is passed as the dialog text.
        showResponse("Unhandled Error", ex.getMessage());
    }

    /**
     * Opens a text-only dialog with a single OK button. It is protected so a subclass can override
     * it; the subclass in this package posts it through a Handler, so result handlers need not
     * call it on the UI thread.
     */
    protected void showResponse(String title, String response) {
        Dialogs.showTextOnlyDialog(this, title, response, null, null, "OK", null);
    }
}
