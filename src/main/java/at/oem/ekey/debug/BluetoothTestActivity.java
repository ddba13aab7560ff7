/*
 * Debug screen that sends single, fixed requests to a scan device through HWService and shows each
 * reply or error in a text dialog. While the screen is visible, the stored secure app code is
 * swapped for a fixed test code, and the earlier value is written back when the activity is
 * destroyed. Each button handler builds its request data and passes the service an anonymous
 * result handler. A success goes to showResponse. A failure goes first to handleBtError and, only
 * if that returns false, to showUnhandledError. The service is created in onCreate, so it exists
 * before any click can reach a handler.
 */
package at.oem.ekey.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import at.oem.ekey.R;
import at.oem.ekey.data.Access;
import at.oem.ekey.data.BtDevice;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.Relay;
import at.oem.ekey.data.User;
import at.oem.ekey.data.enums.BrightnessEnum;
import at.oem.ekey.data.enums.FingerEnum;
import at.oem.ekey.gui.base.BaseActivity;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.hwservice.handler.ResultDeviceHandler;
import at.oem.ekey.hwservice.handler.ResultListAccessHandler;
import at.oem.ekey.hwservice.handler.ResultListRelayHandler;
import at.oem.ekey.hwservice.handler.ResultListUserHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWService;
import at.oem.ekey.hwservice.service.HWServiceImpl;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

/**
 * The layout named here is set, and the serial field, buttons and UI-thread posting are wired, by
 * the subclass BluetoothTestActivity_. Its intent builder is the one that targets a runnable
 * activity class.
 */
@EActivity(R.layout.activity_bluetooth_test)
public class BluetoothTestActivity extends BaseActivity {
    /**
     * Holds the secure app code saved on the first onStart and is null until then. onDestroy
     * writes it back as it stands, so a destroy with no earlier onStart stores null.
     */
    String mOldAppCode;

    /**
     * Created once in onCreate and shared by every click handler. Each request gets its own new
     * result handler instance.
     */
    HWService service = null;

    /**
     * Bound by the subclass once the layout is set. Its text is read as the device serial by login
     * and reset, and for the log line in clickConnect.
     */
    @ViewById(R.id.activity_bluetooth_test_serial)
    EditText mTxtSerial;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar offers only a finish button. Tapping it ends the screen, which in turn
        // leads to onDestroy and the restore of the saved code.
        useActionBarFinishButtonOnly("BtDebug", new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // Assigned here, before the subclass sets the layout and binds the buttons, so no click
        // handler sees a null service.
        service = new HWServiceImpl();
    }

    /**
     * Only the first onStart stores the current code; after a stop and restart "9999" is stored,
     * and the earlier code stays held here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // remember the real app code and use a fixed test code while this screen is active
        if (mOldAppCode == null) {
            mOldAppCode = BundleSettings.getSecureAppCode();
        }
        BundleSettings.setSecureAppCode("9999");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown and puts back the code saved in onStart, undoing the fixed
        // code set there.
        BundleSettings.setSecureAppCode(mOldAppCode);
    }

    @AfterViews
    protected void afterViews() {
        // Called by the subclass each time the layout is bound. Within onCreate that happens after
        // the service exists.
        showEnableBluetoothDialog();

        randomTest();
    }

    private void randomTest() {
    }

    @Click(R.id.activity_bluetooth_test_btnconnect)
    protected void clickConnect() {
        System.out.println("fubar try connect to "+mTxtSerial.getText().toString());
    }

    @Click(R.id.activity_bluetooth_test_btnlogin)
    protected void clickLogin() {
        // The serial is taken from the text field as typed. An empty field passes an empty string
        // on unchanged. On success, the device is shown through its toString.
        service.login(mTxtSerial.getText().toString(), new ResultDeviceHandler() {
            @Override
            protected void onError(Exception exception) {
                // The base handling runs first. A false return from handleBtError means the error
                // was not dealt with, so its message goes to a dialog and its stack trace goes to
                // standard error. Every other handler below follows the same steps.
                super.onError(exception);
                if(!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(BtDevice result) {
                showResponse("/GET/device Response", result.toString());
            }
        });
    }

    @Click(R.id.activity_bluetooth_test_btnuser)
    protected void clickUser() {
        // The read requests pass ServiceRqMode.Bluetooth explicitly. The write requests further
        // down pass no mode at all.
        service.getUser(new ResultListUserHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<User> result) {
                showResponse("/GET/device/user Response", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    @Click(R.id.activity_bluetooth_test_btndeleteuser)
    protected void clickDeleteUser() {
        // Always targets the user with id 1; no id is taken from the screen.
        service.deleteUser(1, new ResultVoidHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/GET/device/user Response", "Success");
            }
        });
    }

    @Click(R.id.activity_bluetooth_test_btnupdateuser)
    protected void clickUpdateUser() {
        // Sends a fixed user with id 1 and a replacement name.
        User user = new User(1, "newName");
        service.updateUser(user, new ResultVoidHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/GET/device/user Response", "Success");
            }
        });
    }

    @Click(R.id.activity_bluetooth_test_btngetrelays)
    protected void clickGetRelays() {
        service.getRelays(new ResultListRelayHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<Relay> result) {
                showResponse("/GET/device/relay", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    @Click(R.id.activity_bluetooth_test_btnupdaterelay)
    protected void clickUpdateRelay() {
        // Fixed relay with id 1 and type Garage. The boolean and numeric constructor values are
        // literals, not read from the screen.
        Relay relay = new Relay(1, "TestRelay", false, true, 4.5, Relay.RelayType.Garage);
        service.updateRelay(relay, new ResultVoidHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/PUT/device/relay Response", "Success");
            }
        });
    }

    @Click(R.id.activity_bluetooth_test_btnaccessuser)
    protected void clickAccessUser() {
        // Queries the access rights of user 1, and each returned entry becomes one line of the
        // dialog text.
        service.getAccessRightsByUser(1, new ResultListAccessHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<Access> result) {
                showResponse("/GET/device/access", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    @Click(R.id.activity_bluetooth_test_btnaccessrelay)
    protected void clickAccessRelay() {
        // Same query keyed by relay 1 instead of by user.
        service.getAccessRightsByRelay(1, new ResultListAccessHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(List<Access> result) {
                showResponse("/GET/device/access", getListStr(result));
            }
        }, HWService.ServiceRqMode.Bluetooth);
    }

    @Click(R.id.activity_bluetooth_test_btnaccesscreate)
    protected void clickAccessCreate() {
        // Links user 1, the left middle finger and relay 1 of type Alarm into one access right,
        // which is then sent for creation.
        Access access = new Access(new User(1, "Peter"), FingerEnum.FingerLeftMiddle,
                new Relay(1, "", true, true, 5.0, Relay.RelayType.Alarm));

        service.createAccessRight(access, new ResultVoidHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/POST/device/access", "Success");
            }
        });
    }

    @Click(R.id.activity_bluetooth_test_btnreset)
    protected void clickReset() {
        // Resets the scan system of the device whose serial is typed in the text field.
        service.resetScanSystem(mTxtSerial.getText().toString(), new ResultVoidHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/DELETE/device", "Success");
            }
        });
    }

    @Click(R.id.activity_bluetooth_test_btnchangecode)
    protected void clickChangeCode() {
        // Passes three fixed code literals in the order the service method takes them. Nothing
        // here reads them from the screen.
        service.changeAppAndHWCode("6666", "44", "654321", new ResultVoidHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/PUT/device", "Success");
            }
        });
    }

    @Click(R.id.activity_bluetooth_test_btnchangebrightness)
    protected void clickChangeBrightness() {
        // A fresh BtDevice carries only the dimmed brightness to updateDimmed; every other field
        // keeps its default.
        BtDevice con = new BtDevice();
        con.setBrightness(BrightnessEnum.BrightnessDimmed);
        service.updateDimmed(con, new ResultVoidHandler() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                if (!handleBtError(exception)) {
                    showUnhandledError(exception);
                    exception.printStackTrace();
                }
            }

            @Override
            protected void onResult(Void result) {
                showResponse("/PUT/device", "Success");
            }
        });
    }

    /**
     * Joins the toString of each element, each followed by a newline. For two items "a" and "b"
     * the result is "a\nb\n". An empty list gives "", and a null list throws NullPointerException
     * in the loop.
     */
    private <T> String getListStr(List<T> list) {
        String str = "";
        for (T t : list) {
            str += t.toString() + "\n";
        }
        return str;
    }

    private void showUnhandledError(Exception e) {
        // The exception's message may be null, and it is passed on as the dialog body either way.
        showResponse("Unhandled Error", e.getMessage());
    }

    /**
     * The subclass overrides this to post the dialog through its handler, so result handlers can
     * call it whatever thread they run on.
     */
    @UiThread
    protected void showResponse(String title, String body) {
        Dialogs.showTextOnlyDialog(BluetoothTestActivity.this, title, body, null, null, "OK", null);
    }
}
