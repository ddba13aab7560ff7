package at.ekey.oem.gui.base;

import android.content.Context;
import android.util.Log;

import at.ekey.oem.R;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.util.concurrent.TimeoutException;

/**
 * Base class for all fragments
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach. The host must be a BaseViewPagerActivity, otherwise the cast throws
     * ClassCastException.
     */
    BaseViewPagerActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (BaseViewPagerActivity) context;
    }

    /**
     * Call this method after a Bluetooth exception.
     *
     * @param e
     */
    protected boolean handleBtError(Exception e) {
        return HWServiceManager.handleBtError(e, mActivity);
    }

    protected void login()
    {
        // The result is ignored. Only the error path matters, and it retries once for an
        // incompatible finger scanner.
        HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
            @Override
            protected void onResult(BtDevice result) {

            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                // Bluetooth errors are handled first. Otherwise only the incompatible scanner case
                // gets a dedicated retry before the generic fallback.
                if(!handleBtError(ex)) {
                    if(ex instanceof HWException)
                    {
                        //check if notCompatible exception occured
                        if(handleNotCompatibleFingerScannerError((HWException)ex))
                            return;
                    }
                    handleUnknownError(ex);
                }
            }
        });
    }

    /**
     * handles NotCompatibleFingerScannerException while logging in
     * @param e the exception to handle
     * @return true if the exception was successfully handled.
     *
     */
    protected boolean handleNotCompatibleFingerScannerError(final HWException e){

         if(e.getErrorType() == HWExceptionEnum.NotCompatibleFingerScanner)
         {
             // Retries login with the extra false argument. On success nothing more is needed (a
             // normal login again would fail the same way), and a second incompatible result shows
             // the dialog.
             HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {
                 @Override
                 protected void onResult(BtDevice result) {
                 }

                 @Override
                 protected void onError(Exception ex) {
                     super.onError(ex);
                     if(!handleBtError(ex)) {
                         if(ex instanceof HWException && ((HWException) ex).getErrorType() == HWExceptionEnum.NotCompatibleFingerScanner)
                         {
                             Dialogs.showTextOnlyDialog(mActivity, getString(R.string.error),
                                     getString(R.string.dialog_textonly_message_notcompatiblefingerscanner), null, null, getString(R.string.ok), null);
                         }
                         else
                             handleUnknownError(ex);
                     }
                 }
             }, false);
             // Returns true as soon as the retry starts, before its outcome is known.
             return true;
         }
        return false;
    }


    /**
     * Call this method after an unknown exception.
     *
     * @param e
     */
    protected void handleUnknownError(Exception e) {
        if (e instanceof TimeoutException) {
            // handle time out
            Log.w(getClass().getName(), "Timeout detected in hanler", e);
            // Uses getActivity(), which is null once the fragment is detached; mActivity remains
            // set after detaching.
            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.ConnectionTimeout), getActivity());
        } else {
            e.printStackTrace();
            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.Unkown), getActivity());
        }
    }


    /**
     * Call this method after an SQLException occurred.
     *
     * @param e
     */
    protected void handleSQLError(SQLException e) {
        DatabaseManager.handleSQLError(e, mActivity);
    }

}
