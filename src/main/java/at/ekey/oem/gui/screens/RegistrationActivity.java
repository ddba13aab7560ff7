/*
 * Registration screen: the user picks a device, logs in through the hardware service, enters a
 * security code and goes on to the main tabs. Tapping the serial field opens device discovery for
 * a result, which stores the chosen MAC in the Bluetooth manager and shows the serial. Login first
 * derives the company from the serial text. On success it sets up the heartbeat and opens the
 * security code screen for a result. An OK result stores serial and MAC and starts
 * MainTabActivity_ in a cleared task. A demo menu item resets the database with dummy data,
 * presets the settings and restarts into the main screen.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.debug.BluetoothTestActivity_;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

@SuppressWarnings("deprecation")
public class RegistrationActivity extends BaseActivity
{
    /**
     * These request codes let onActivityResult tell the device pick apart from the code entry.
     */
    private static final int REQUEST_CODE_SELECT_DEVICE = 0;
    private static final int REQUEST_CODE_ENTER_SECURITY_CODE = 1;

	Button mBtnBtTest;

    TextView mSerialnumber;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Each creation resets the company to OEM in settings and in the application object;
		// loginClicked can replace it later.
		BundleSettings.setCompany(CompanyEnum.OEM.getValue());
		EkeyApplication.getApp().setCompany(CompanyEnum.OEM);

		super.onCreate(savedInstanceState);
		useActionBarLogoOnly();
	}

    void onSerialNumberClicked()
    {
        DiscoverDevicesActivity_.intent(this).startForResult(REQUEST_CODE_SELECT_DEVICE);
    }

    private void onSelectDeviceResult(int resultCode, Intent data)
    {
        // A cancelled pick leaves the serial text and current MAC unchanged.
        if (resultCode == RESULT_OK)
        {
            String serial = data.getStringExtra("serial");
            String mac = data.getStringExtra("mac");

            mBtManager.setCurrentDeviceMac(mac);

            mSerialnumber.setText(serial);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back sends the task to the background instead of finishing, so this screen stays until
        // registration completes.
        moveTaskToBack(true);
    }

	void afterViews()
	{
		// Demo mode shows the Bluetooth test button and fills in a fixed serial text.
		if (EkeyApplication.getApp().isDemoMode())
		{
			mBtnBtTest.setVisibility(View.VISIBLE);
			mSerialnumber.setText("ekey164");
		} else
		{
			mBtnBtTest.setVisibility(View.GONE);
		}
	}

    /**
     * The checks run in order and the last match wins; text containing both "msl" and "bks" ends
     * with the value for "bks". Text with none of them keeps the default.
     */
    void loginClicked()
    {
		CompanyEnum company = CompanyEnum.EKEY;
		String serialnumber = mSerialnumber.getText().toString();
		if (serialnumber.contains("msl"))
		{
			company = CompanyEnum.MSL;
		}
		if (serialnumber.contains("glutz"))
		{
			company = CompanyEnum.GLUTZ;
		}
		if (serialnumber.contains("bks"))
		{
			company = CompanyEnum.BKS;
		}
		Log.println(Log.DEBUG, "Company", company.toString());
		EkeyApplication.getApp().setCompany(company);
		BundleSettings.setCompany(company.getValue());
		login();
    }

    protected void login()
    {
        HWServiceManager.getInstance().login(mSerialnumber.getText().toString(), new ResultDeviceHandler()
        {
            @Override
            protected void onResult(BtDevice device)
            {
				// parseInt throws NumberFormatException if the stored version is not numeric. For
				// example, 6140000 turns the heartbeat off, yet startHeardBeat is still called.
				int fsFirmwareVersion = Integer.parseInt(BundleSettings.getFsFirmwareVersion());

				// heartbeat only for firmware 6150000 and newer
				mBtManager.setHeartbeatEnabled( fsFirmwareVersion >= 6150000 );
				mBtManager.startHeardBeat();

                Intent loginIntent = SecCodeActivity_.intent(RegistrationActivity.this).get();
                // The device serial travels as the intent's data URI; onLoginCompleted stores the
                // data URI of the returned intent, if any, as the serial.
                loginIntent.setData(Uri.parse(String.valueOf(device.getSerialNumber())));
                startActivityForResult(loginIntent, REQUEST_CODE_ENTER_SECURITY_CODE);
            }

            @Override
            protected void onError(Exception ex)
            {
                super.onError(ex);

                // Any login error marks the app as unregistered, so MainTabActivity routes back
                // here.
                BundleSettings.setSerialnumber("-1");

                // Only errors not handled by handleBtError reach here: NotFound shows the invalid
                // serial dialog, AccessBlocked shows the code-often-wrong dialog, and everything
                // else goes to handleUnknownError.
                if (handleBtError(ex) == false)
                {
                    if (ex instanceof HWException)
                    {
                        HWException hwEx = (HWException) ex;
                        if (hwEx.getErrorType() == HWExceptionEnum.NotFound)
                        {
                            RegistrationActivity.this.showSerialError();
                            return;
                        }
                        else if (hwEx.getErrorType() == HWExceptionEnum.AccessBlocked)
                        {
                            Dialogs.showTextOnlyDialog(RegistrationActivity.this, RegistrationActivity.this.getString(R.string.error),
                                RegistrationActivity.this.getString(R.string.dialog_textonly_message_codeoftenwrong),
                                null, null, RegistrationActivity.this.getString(R.string.ok), null);
                            return;
                        }
                    }

                    handleUnknownError(ex);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_SELECT_DEVICE:
                onSelectDeviceResult(resultCode, data);
                break;

            case REQUEST_CODE_ENTER_SECURITY_CODE:
                onLoginCompleted(resultCode, data);
                break;
        }
    }

    /**
     * The serial is stored only when the result carries data; the MAC comes from the Bluetooth
     * manager, set during device selection. CLEAR_TOP with NEW_TASK plus finish leaves the main
     * screen as the only one shown.
     */
    private void onLoginCompleted(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            if (data.getData() != null)
            {
                BundleSettings.setSerialnumber(data.getData().toString());
            }

            BundleSettings.setDeviceMac(mBtManager.getCurrentDeviceMac());

            Intent it = new Intent(getApplicationContext(), MainTabActivity_.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        }
    }

    private void showSerialError()
    {
        Dialogs.showTextOnlyDialog(this, getString(R.string.error),
                getString(R.string.dialog_textonly_message_invalidserial), null, null, getString(R.string.goon), null);
    }

	void bttestClicked()
	{
		BluetoothTestActivity_.intent(this).start();
	}

    /**
     * Counts the characters currently in the serial field.
     */
    private int getAmountOfLetters()
    {
        return mSerialnumber.getText().toString().length();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_registration, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_demo) {
			setUpDemoMode();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Settings and data are written before the restart, so the main screen finds a serial that is
	 * not "-1", app code off and disclaimer read, and goes straight to the firmware checks and
	 * tabs.
	 */
	private void setUpDemoMode() {
		setUpDemoCredentials();
		setUpDemoData();
		setUpDemoService();

		restartActivity();
	}

	private void setUpDemoCredentials() {
		EkeyApplication app = EkeyApplication.getApp();
		app.setDemoMode(true);
	}

	private void setUpDemoData() {
		DatabaseHelper dbHelper = new DatabaseHelper(EkeyApplication.getApp().getApplicationContext());
		dbHelper.resetDatabase();
		dbHelper.fillDummyData();

		// Any stored value other than "-1" marks the app as registered.
		BundleSettings.setSerialnumber("80164940120164");
		BundleSettings.setAppCodeEnabled(false);
		BundleSettings.setDisclaimerRead(true);
		BundleSettings.setCompany(CompanyEnum.OEM.getValue());

		dbHelper.fillDummyData();
		dbHelper.fillBtDeviceData();
	}

	private void setUpDemoService() {
		HWServiceManager.createInstance();
	}

	private void restartActivity() {
		Intent it = new Intent(getApplicationContext(), MainTabActivity_.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		finish();
	}
}
