/*
 * Supplies one shared HWService and maps hardware errors to user messages. getInstance creates the
 * service lazily on its first call, and later calls return the same object held in the static
 * field. createInstance picks the demo or hardware implementation from the application's demo-mode
 * flag, and calling it again replaces the shared instance. handleBtError turns a known HWException
 * type into a toast on the activity's UI thread.
 */
package at.ekey.oem.hwservice.service;

import android.app.Activity;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.hwservice.handler.HWException;

/**
 * This class is used to create one instance of {@link HWService}.
 */
@SuppressWarnings("unused")
public class HWServiceManager {
    private static HWService service;

    /**
     * Returns the HWService instance, creating it if needed.
     *
     * @return HWService
     */
    public static HWService getInstance() {
        // The check is not synchronized, so two threads that call this first at the same moment
        // could each create an instance.
        if (service == null)
            createInstance();

        return service;
    }

    /**
     * Creates the singleton instance of HWService (demo or hardware implementation).
     */
    public static void createInstance() {
        // The flag is read only when the instance is created, so a later change of demo mode takes
        // effect only after createInstance is called again.
        if (EkeyApplication.getApp().isDemoMode()) {
            service = HWServiceTestImpl_.getInstance_(EkeyApplication.getApp().getApplicationContext());
        } else {
            service = HWServiceImpl_.getInstance_(EkeyApplication.getApp().getApplicationContext());
        }
    }

    /**
     * Returns true when the error was handled here, so the caller can skip its own handling. Any
     * exception that is not an HWException, and any error type not listed, returns false.
     */
    public static boolean handleBtError(Exception e, Activity activity) {
        if (e instanceof HWException) {
            HWException hwEx = (HWException) e;
            switch (hwEx.getErrorType()) {
                // A scan timeout counts as handled but shows no message.
                case ScanTimeout:
                    return true;
                case ConnectionTimeout:
                    showToastById(R.string.error_bt_timeout, activity);
                    return true;
                case NoConnection:
                    showToastById(R.string.error_no_bt_connection, activity);
                    return true;
                case FunctionNotAllowed:
                    showToastById(R.string.error_function_not_allowed, activity);
                    return true;
                case LastAccessDeleted:
                    showToastById(R.string.notification_last_access_deleted, activity);
                    return true;
                case Unkown:
                    showToastById(R.string.error_unknown, activity);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private static void showToastById(int id, Activity activity) {
        // With a null activity no string can be loaded, so nothing is shown.
        if (activity != null)
            showToast(activity.getResources().getString(id), activity);
    }

    private static void showToast(final String toast, final Activity activity) {
        // The toast is posted to the UI thread, so callers may report errors from a background
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
