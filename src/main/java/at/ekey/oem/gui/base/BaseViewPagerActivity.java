/*
 * Base for activities that host the app's fragments; BaseFragment casts its context to this class
 * on attach and passes it to HWServiceManager and DatabaseManager. It repeats BaseActivity's
 * lifecycle work: on resume it takes the shared BluetoothManager's status and error callbacks and
 * stores the annotated class name as last activity. Progress runs from onSendRequest until
 * onReceiveAnswer or onPause. Themes are chosen per company as in BaseActivity. Its
 * handleUnknownError is simpler than BaseActivity's: a timeout becomes ConnectionTimeout and every
 * other exception is reported as Unkown.
 */
package at.ekey.oem.gui.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.common.ProgressHelper;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothState;
import at.ekey.oem.hwservice.bluetooth.OnBtErrorListener;
import at.ekey.oem.hwservice.bluetooth.OnBtStatusChangedListener;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.service.HWServiceManager;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;

import java.util.concurrent.TimeoutException;

@EActivity
public abstract class BaseViewPagerActivity extends PermissionActivity implements OnBtStatusChangedListener, OnBtErrorListener {

    /**
     * Shared singleton set in onCreate and null before it; onResume uses it, which the lifecycle
     * always calls afterwards.
     */
    protected BluetoothManager mBtManager;

    @Bean
    protected ProgressHelper mProgressHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {


        SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (!key.equals("COMPANY")) {
                    return;
                }
                finish();
                Intent intent = getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        };

        super.onCreate(savedInstanceState);

        mBtManager = BluetoothManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mProgressHelper.reset();
        // Set on every resume so the activity in front receives the shared manager's callbacks,
        // also after another activity has set itself.
        mBtManager.setOnBtStatusChangedListener(this);
        mBtManager.setOnBtErrorListener(this);

        // save last activity
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putString("last_activity", this.getClass().getSuperclass().getSimpleName());
        // commit writes synchronously. The stored name is that of the annotated activity, without
        // the underscore of its generated subclass, as BluetoothManager reads it.
        prefsEditor.commit();
    }

    @UiThread
    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSendRequest() {
        // Pairs with onReceiveAnswer; onPause stops it too, so no progress outlives the activity
        // in front.
        mProgressHelper.startInProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mProgressHelper.stopInProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    @UiThread
    public void onBlueoothError(Exception e) {
    }

    @Override
    public void onReceiveAnswer() {
        mProgressHelper.stopInProgress();
    }


    @Override
    public void onStatusChanged(BluetoothState prevState, BluetoothState currentState) {
        // Disconnected is told apart by the previous state: from Connecting it means failed, from
        // Searching not found, and from anything else lost. A current state not listed shows no
        // toast.
        if (currentState == BluetoothState.Searching) {
            showToast(getString(R.string.bluetooth_conn_searching));
        } else if (currentState == BluetoothState.Connecting) {
            showToast(getString(R.string.bluetooth_conn_connecting));
        } else if (currentState == BluetoothState.Connected) {
            showToast(getString(R.string.bluetooth_conn_est));
        } else if (currentState == BluetoothState.Disconnected) {
            if (prevState == BluetoothState.Connecting) {
                showToast(getString(R.string.bluetooth_conn_failed));

            } else if (prevState == BluetoothState.Searching) {
                showToast(getString(R.string.bluetooth_conn_notFound));

            } else {
                showToast(getString(R.string.bluetooth_conn_lost));
            }
        }
    }

    public void setWithDividerTheme(CompanyEnum company) {
        if (null != company) {
            // Null and SCHUECO keep the current theme, GLUTZ and MSL have their own, and every
            // other value gets the Oem divider theme. Only views inflated afterwards use it.
            switch (company) {
                case EKEY:
                    setTheme(R.style.EKeyWithDividerThemeOem);
                    break;
                case OEM:
                    setTheme(R.style.EKeyWithDividerThemeOem);
                    break;
                case BKS:
                    setTheme(R.style.EKeyWithDividerThemeOem);
                    break;
                case SCHUECO:
                    break;
                case GLUTZ:
                    setTheme(R.style.EKeyWithDividerThemeGlutz);
                    break;
                case MSL:
                    setTheme(R.style.EKeyWithDividerThemeMsl);
                    break;
                default:
                    setTheme(R.style.EKeyWithDividerThemeOem);
            }
        }
    }


    public void setWithoutDividerTheme(CompanyEnum company) {
        if (null != company) {
            // Same mapping as setWithDividerTheme, using the themes without divider.
            switch (company) {
                case EKEY:
                    setTheme(R.style.EKeyWithoutDividerThemeOem);
                    break;
                case OEM:
                    setTheme(R.style.EKeyWithoutDividerThemeOem);
                    break;
                case BKS:
                    setTheme(R.style.EKeyWithoutDividerThemeOem);
                    break;
                case SCHUECO:
                    break;
                case GLUTZ:
                    setTheme(R.style.EKeyWithoutDividerThemeGlutz);
                    break;
                case MSL:
                    setTheme(R.style.EKeyWithoutDividerThemeMsl);
                    break;
                default:
                    setTheme(R.style.EKeyWithoutDividerThemeOem);
            }
        }
    }

    /**
     * Call this method after a Bluetooth exception.
     *
     * @param e
     */
    protected boolean handleBtError(Exception e) {
        // Returns HWServiceManager's result as is; BaseFragment handles the exception itself when
        // it is false.
        return HWServiceManager.handleBtError(e, this);
    }

    /**
     * Call this method after an unknown exception.
     *
     * @param e
     */
    protected void handleUnknownError(Exception e) {
        // No dialog is chosen by error type here: a TimeoutException becomes ConnectionTimeout,
        // and anything else, HWException included, is printed and reported as Unkown.
        if (e instanceof TimeoutException) {
            // handle time out
            Log.w(getClass().getName(), "Timeout detected in hanler", e);
            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.ConnectionTimeout), this);
        } else {
            e.printStackTrace();
            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.Unkown), this);
        }
    }
}
