/*
 * Holds the single HWService the app uses and turns hardware errors into short on-screen messages.
 * getInstance builds the service on first use through createInstance, which picks the test
 * implementation in demo mode and the Bluetooth one otherwise. handleBtError maps an HWException's
 * error type to a string resource, shown as a Toast on the UI thread.
 */
package at.oem.ekey.hwservice.service;

import android.app.Activity;
import android.widget.Toast;

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.hwservice.handler.HWException;

public class HWServiceManager {

    /**
     * Shared by all callers; null until the first getInstance or createInstance call.
     */
    private static HWService service;

    /**
     * singleton for service
     */
    public static HWService getInstance(){
        if (service == null){
            createInstance();
        }
        return service;
    }

    /**
     * Replaces any existing instance, so calling it again after demo mode changes switches the
     * implementation for later getInstance callers.
     */
    public static void createInstance(){
        if (EkeyApplication.getApp().isDemoMode()) {
            service = HWServiceTestImpl_.getInstance_(EkeyApplication.getApp().getApplicationContext());
        } else {
            service = HWServiceImpl_.getInstance_(EkeyApplication.getApp().getApplicationContext());
        }
    }


    /**
     * Returns true for the five listed types after showing a message, and for ScanTimeout with no
     * message; any other exception or error type returns false, leaving it to the caller.
     */
    public static boolean handleBtError(Exception ex, Activity activity){
        if (ex instanceof HWException){

            HWException e = (HWException)ex;

            switch (e.getErrorType()){

                case ConnectionTimeout:
                    showToastById(R.string.error_bt_timeout, activity );
                    return true;

                case NoConnection:
                    showToastById(R.string.error_no_bt_connection, activity);
                    return true;

                case Unkown:
                    showToastById(R.string.error_unknown, activity);
                    return true;

                case LastAccessDeleted:
                    showToastById(R.string.notification_last_access_deleted, activity);
                    return true;

                case FunctionNotAllowed:
                    showToastById(R.string.error_function_not_allowed, activity);
                    return true;

                case ScanTimeout:
                    return true;

                default:
                    break;
            }

        }
        return false;
    }

    /**
     * With a null activity nothing is shown, yet handleBtError still reports the error as handled.
     */
    private static void showToastById (final int id, Activity activity){
        if (activity != null) {
            String toast = activity.getResources().getString(id);
            showToast(toast, activity);
        }
    }

    private static void showToast(final String toast, final Activity context){
        // runOnUiThread lets this run from a background thread, where service handlers are called.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(context != null){
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
