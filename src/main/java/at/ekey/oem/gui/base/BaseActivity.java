/*
 * Base for the app's annotated activities. It gives them shared action bar setup, keyboard
 * helpers, error dialogs and per-company themes. On each resume it takes the Bluetooth status and
 * error callbacks of the shared BluetoothManager and stores its class name as the last activity.
 * Progress starts in onSendRequest and stops in onReceiveAnswer or onPause. Errors pass through
 * handleUnknownError, which sends timeouts and unmatched cases to HWServiceManager and shows
 * dialogs for access and hardware faults. For a Russian keyboard, changeInputTypeIfRussian
 * restricts an EditText with a regex filter and asks the user to switch keyboard when input is
 * rejected.
 */
package at.ekey.oem.gui.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.common.ProgressHelper;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothState;
import at.ekey.oem.hwservice.bluetooth.OnBtErrorListener;
import at.ekey.oem.hwservice.bluetooth.OnBtStatusChangedListener;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.service.HWServiceManager;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@EActivity
public abstract class BaseActivity extends PermissionActivity implements OnBtStatusChangedListener, OnBtErrorListener {

    /**
     * Shared BluetoothManager singleton, fetched in onCreate and null before it; onResume uses it,
     * which the lifecycle always calls after onCreate.
     */
    protected BluetoothManager mBtManager;

    /**
     * Injected by the generated subclass; shows request progress from onSendRequest until
     * onReceiveAnswer or onPause.
     */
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

        // Taken after super.onCreate so the field is ready before onResume registers this activity
        // on it.
        mBtManager = BluetoothManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Progress state is reset on every return to the foreground, pairing with the
        // stopInProgress call in onPause.
        mProgressHelper.reset();
        // Registered on every resume, not once in onCreate, so the activity in front receives the
        // shared manager's callbacks, also after another activity has set itself as listener.
        mBtManager.setOnBtStatusChangedListener(this);
        mBtManager.setOnBtErrorListener(this);

        // save last activity
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEditor.putString("last_activity", this.getClass().getSuperclass().getSimpleName());
        // commit writes synchronously. The stored name is that of the annotated activity, without
        // the underscore of its generated subclass, as BluetoothManager reads it.
        prefsEditor.commit();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends any running progress so it does not outlive the activity that started the request.
        mProgressHelper.stopInProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Use actionbar with logo only -> Style.LogoOnly
     */
    protected void useActionBarLogoOnly() {
        // Turns the custom view on and the home icon off; title and up-arrow settings are left as
        // they were.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * Use actionbar with logo and string -> Style.Action bar logo and title
     */
    protected void useActionBarLogoAndString(String message, boolean needsHomeButton) {
        // A single flag drives custom view, home icon, up arrow and home button together; with
        // false only the title is set and home navigation is off.
        getSupportActionBar().setDisplayShowCustomEnabled(needsHomeButton);
        getSupportActionBar().setDisplayShowHomeEnabled(needsHomeButton);
        getSupportActionBar().setDisplayHomeAsUpEnabled(needsHomeButton);
        getSupportActionBar().setHomeButtonEnabled(needsHomeButton);
        getSupportActionBar().setTitle(message);
    }


    /**
     * shows keyboard and focus to the view
     *
     * @param context  the context to use
     * @param editText the view to focus
     */
    public static void showKeyboard(Context context, View editText) {
        // SHOW_IMPLICIT asks for the keyboard without forcing it; the view must already hold
        // focus, as this call does not request it.
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * hides a  keyboard
     *
     * @param context  the context to use
     * @param editText the view to hide
     */
    public static void hideKeyboard(Context context, View editText) {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the given view, so any view attached to the same window works;
        // flags 0 hides the keyboard however it was shown.
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Use actionbar with title and a custom finish button
     *
     * @param message  title string
     * @param listener click listener of the finish button
     */
    protected void useActionBarFinishButtonOnly(String message, android.view.View.OnClickListener listener) {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(message);

        // The custom view must be set before the lookup below, which searches inside it; the
        // listener goes on the whole LinearLayout, not on a single child.
        getSupportActionBar().setCustomView(R.layout.actionbar_finish_only);
        LinearLayout l_actionbar_finish_only = (LinearLayout)
                getSupportActionBar().getCustomView().findViewById(R.id.actionbar_finish_only);
        l_actionbar_finish_only.setOnClickListener(listener);

    }

    /**
     * Call this method after a Bluetooth exception.
     *
     * @param e
     */
    protected boolean handleBtError(Exception e) {
        // Returns HWServiceManager's result unchanged; callers such as BaseFragment treat false as
        // not handled and go on with their own handling.
        return HWServiceManager.handleBtError(e, this);
    }



    /**
     * Call this method after an unknown exception.
     *
     * @param e
     */
    protected void handleUnknownError(Exception e) {
        // Branch order matters: timeout first, then AccessDenied, then the dialog types of
        // handleHardwareException, and only what none of them matches is reported as Unkown. For
        // example, an HWException of type PairControlUnitFirst fails the first two tests;
        // handleHardwareException then shows its dialog and returns true, and the empty branch
        // ends the call.
        if (e instanceof TimeoutException) {
            // handle time out
            Log.w(getClass().getName(), "Timeout detected in handler", e);
            // The timeout is wrapped as ConnectionTimeout so HWServiceManager handles it as a
            // connection timeout rather than as an unknown error.
            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.ConnectionTimeout), this);
        } else if ((e instanceof HWException) && (((HWException) e).getErrorType() == HWExceptionEnum.AccessDenied)) {
            // Access denied shows the invalid-code dialog with a single OK button, since the first
            // button's text and listener are null; OK wipes app data and sends the user back to
            // registration.
            Dialogs.showTextOnlyDialog(this,
                    getString(R.string.error),
                    getString(R.string.dialog_textonly_message_invalidcode),
                    null,
                    null,
                    getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // restart app
                            HWServiceManager.getInstance().resetAppData();

                            // Runs after resetAppData on the instance obtained before it: demo
                            // mode is cleared, then createInstance is called, and only then is
                            // registration started.
                            EkeyApplication.getApp().setDemoMode(false);
                            HWServiceManager.createInstance();
                            RegistrationActivity_.intent(getApplicationContext()).start();
                        }
                    }
            );
        }
        else if (e instanceof HWException && handleHardwareException((HWException) e))
        {
            //already handled
        }
        else {
            // Any other exception, including an HWException whose type none of the branches above
            // takes, is printed and reported as Unkown.
            e.printStackTrace();
            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.Unkown), this);
        }
    }

    /**
     * handles should be handled in the current activity given the exception and shows a dialog if and error would be handled.
     *
     * @param ex
     * @return true if the exception is known to the activity and has been properly handled. false if unknown
     */
    private boolean handleHardwareException(HWException ex) {

        // Each listed type shows a text-only dialog with one OK button and no click listener, then
        // returns true. Any other type returns false without showing anything, so
        // handleUnknownError falls through to its generic branch.
        switch (ex.getErrorType()) {
            case AccessProtected:
                Dialogs.showTextOnlyDialog(this,
                        getString(R.string.error),
                        getString(R.string.dialog_textonly_message_accessprotected),
                        null,
                        null,
                        getString(R.string.ok),
                        null
                );
                break;
            case PairControlUnitFirst:
                Dialogs.showTextOnlyDialog(this,
                        getString(R.string.error),
                        getString(R.string.dialog_textonly_message_paircontrolunit),
                        null,
                        null,
                        getString(R.string.ok),
                        null
                );
                break;
            case EnterCodeOnControlUnit:
                Dialogs.showTextOnlyDialog(this,
                        getString(R.string.error),
                        getString(R.string.dialog_textonly_message_entercodecontrolunit),
                        null,
                        null,
                        getString(R.string.ok),
                        null
                );
                break;
            case NotCompatibleFingerScanner:
                Dialogs.showTextOnlyDialog(this,
                        getString(R.string.error),
                        getString(R.string.dialog_textonly_message_notcompatiblefingerscanner),
                        null,
                        null,
                        getString(R.string.ok),
                        null
                );
                break;
            default:
                return false;
        }
        return true;

    }

    /**
     * Passes this activity as the context, so DatabaseManager can report the SQL error on it.
     */
    protected void handleSQLError(SQLException e) {
        DatabaseManager.handleSQLError(e, this);
    }

    @Override
    public void onSendRequest() {
        // Called when a request goes out; onReceiveAnswer stops the progress again.
        mProgressHelper.startInProgress();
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

        // Each state gets one short toast. For Disconnected the previous state picks the text:
        // from Connecting it reports failure, from Searching not found, and from anything else,
        // such as Connected, a lost connection. A current state not listed here shows no toast.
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

    @UiThread
    protected void showToast(String message) {
        // @UiThread lets Bluetooth callbacks on other threads call this; the generated subclass
        // posts the toast to the main thread.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, yet the item is still passed to the superclass, and
        // its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * retrieves the current keyboard language.
     *
     * @return the language which is currently entered
     */
    @NonNull
    private Locale getKeyboardLanguage() {
        // Falls back to the device configuration locale when the input method reports no current
        // subtype.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype currentInputMethodSubtype = imm.getCurrentInputMethodSubtype();

        Locale curDevLocale = getResources().getConfiguration().locale;

        if (currentInputMethodSubtype != null) {
            // The subtype locale is a string such as "ru_RU"; its part before the first "_" is
            // the language.
            curDevLocale = new Locale(currentInputMethodSubtype.getLocale().split("_")[0]);
            Log.d("language: ", "inputMethodSubtype");
        }

        Log.d("language is", curDevLocale.getLanguage());
        return curDevLocale;
    }


    /**
     * is current keyboard russian, change input type and put watcher for input restrictions
     *
     * @param editText
     */
    protected void changeInputTypeIfRussian(final EditText editText) {

        // Only the language code is compared, so any Russian variant of keyboard counts.
        Locale curLocale = getKeyboardLanguage();
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (curLocale != null && curLocale.getLanguage().equals(new Locale("ru").getLanguage())) {

            // IME_FLAG_FORCE_ASCII exists from API 16 (Jelly Bean) on, so older devices get only
            // the input type and the filter below.
            if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d("API Version is", "" + currentapiVersion);
                editText.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII);
            }

            // setRawInputType only tells the keyboard this class and leaves the field's key
            // listener and display unchanged; visible password with no suggestions asks for a
            // plain keyboard without word predictions.
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // setFilters replaces every filter the field had, such as a length limit, with this
            // single one.
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dstart, int dend) {
                    Matcher ms;
                    Pattern ps;
                    // The pattern is compiled from the string resource on each call. find()
                    // accepts the text if any part of it matches, and returning cs lets the edit
                    // through. With no match, the dialog is shown and the empty string drops the
                    // inserted text.
                    ps = Pattern.compile(getString(R.string.russian_regex));
                    ms = ps.matcher(cs);
                    if (!ms.find()) {
                        showInputInfo(editText);
                    } else {
                        return cs;
                    }
                    return "";
                }
            }});
            Log.d("language is", curLocale.getLanguage());
        }
    }

    /**
     * shows dialog telling user about invalid characters
     *
     * @param editText
     */
    private void showInputInfo(final EditText editText) {
        // The first button opens the system keyboard picker and restarts input on the field so a
        // newly chosen keyboard attaches to it; Cancel only restarts input.
        Dialogs.showTextOnlyDialog(this,
                getString(R.string.dialog_title_info),
                getString(R.string.input_warning_text),
                getString(R.string.change),
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imeManager.showInputMethodPicker();
                        imeManager.restartInput(editText);
                    }
                },
                getString(R.string.cancel),
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imeManager.restartInput(editText);

                    }
                }
        );
    }

    public void setWithDividerTheme(CompanyEnum company) {
        // A null company keeps the current theme, as does SCHUECO. GLUTZ and MSL get their own
        // themes; EKEY, OEM, BKS and any value not listed get the Oem divider theme. setTheme only
        // affects views inflated after the call.
        if (null != company) {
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
        // Same mapping as setWithDividerTheme but with the themes without divider; null and
        // SCHUECO again leave the current theme in place.
        if (null != company) {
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
}
