/*
 * Drives the administration screen: the app code switch, links into the user, access and system
 * status pages, code changes, and resetting either the pairing or the whole scan system. The
 * AdministrationFragment_ subclass assigns the view fields and then calls afterViews, so the
 * fields are null before that point. Every mode query reads the device record from DatabaseManager
 * again, and several entries are hidden while the device is in user mode. Both reset actions end
 * by recreating HWServiceManager and starting registration.
 */
package at.ekey.oem.gui.screens.maintabactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.screens.HomeViewPagerActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.sql.SQLException;

public class AdministrationFragment extends BaseFragment {

    /**
     * The device record loaded by the most recent mode query; each query overwrites it.
     */
    BtDevice mDevice;

    TextView mMenuEntry;

    ImageView mMenuIcon;

    TextView mSettingsEntry;

    View mResetSystemView;

    View mUserManagementView;

    View mSystemStatusView;

    Switch mCodeSwitch;

    TextView mSettingsHeader;

    View mAccessSettingsView;

    View mChangeCodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // login() runs on every creation, before any view exists.
        login();
    }

    protected void afterViews() {
        // Requires the view fields to be bound; the subclass binds them before calling this.
        mSettingsHeader.setText(getString(R.string.settings));

        // this blocks onCheckedChanged()
        mCodeSwitch.setChecked(BundleSettings.getAppCodeEnabled());
        // From here on, every toggle is written straight to BundleSettings, with no dialog and no
        // device call.
        mCodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BundleSettings.setAppCodeEnabled(isChecked);
            }
        });

        // In user mode, user management, access settings, system status and system reset are
        // removed from the layout with GONE, not just made invisible.
        hideInUserMode(mUserManagementView);
        hideInUserMode(mAccessSettingsView);
        hideInUserMode(mSystemStatusView);
        hideInUserMode(mResetSystemView);
        // mChangeCodeView must be a TextView in the layout, or this cast fails in user mode.
        if (isUserMode()) {
            ((TextView)mChangeCodeView).setText(getString(R.string.dialog_secure_change_user_app_code));
        }
    }

    private void hideInUserMode(View toHide) {
        // Every call reads the device record again through isUserMode.
        toHide.setVisibility(isUserMode() ? View.GONE : View.VISIBLE);
    }

    protected void onClickUserAdministration() {
        launchActivityWithIndex(0);
    }

    protected void onClickAccessSettings() {
        launchActivityWithIndex(1);
    }

    protected void onClickSystemStatus() {
        launchActivityWithIndex(2);
    }

    private void launchActivityWithIndex(int pageIndex) {
        // The index is passed as mPageIndex to choose the start page: 0 user administration, 1
        // access settings, 2 system status.
        HomeViewPagerActivity_.intent(getActivity()).mPageIndex(pageIndex).start();
    }

    protected void onClickSecurityCode() {
        Dialogs.showTextOnlyDialog(getActivity(),
                getString(R.string.dialog_textonly_title_switch),
                getString(R.string.dialog_textonly_message_switch),
                null, null,
                getString(R.string.ok), null);
    }

    protected void onClickChangeCodes() {
        // Each flag is computed at click time from the current device record; a database error
        // makes a flag false, except isAdminMode, which then yields true.
        Dialogs.showSecurecodeDialog(getActivity(),
                isSecurityCodeAvailable(),
                isUserModeSupported(),
                isAdminMode(),
                isUserMode(),
                BundleSettings.getSecureUserModeEnabled(),
                true, null);
    }

    /**
     * True only when the device has no admin finger; a database error returns false and hides the
     * option. Unlike the queries below, this one leaves mDevice untouched.
     */
    private boolean isSecurityCodeAvailable() {
        try {
            return !DatabaseManager.getInstance().getDevice().isHasAdminFinger();
        } catch (SQLException e) {
            return false;
        }
    }

    private boolean isUserModeSupported() {
        try {
            mDevice = DatabaseManager.getInstance().getDevice();
            return mDevice.isCoupleCodeUserModeSupportedByFW();
        } catch (SQLException e) {
            return false;
        }
    }

    private boolean isUserCodeDefined() {
        try {
            mDevice = DatabaseManager.getInstance().getDevice();
            return mDevice.isUserCoupleCodeDefined();
        } catch (SQLException e) {
            return false;
        }
    }

    private boolean isUserMode() {
        try {
            mDevice = DatabaseManager.getInstance().getDevice();
            return mDevice.isUserMode();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Falls back to true on a database error, while the other queries fall back to false.
     */
    private boolean isAdminMode() {
        try {
            mDevice = DatabaseManager.getInstance().getDevice();
            return mDevice.isAdminMode();
        } catch (SQLException e) {
            return true;
        }
    }

    protected void onClickResetCoupling() {
        Dialogs.showTextOnlyDialog(getActivity(),
                getString(R.string.dialog_textonly_title_resetcoupling),
                getString(R.string.dialog_textonly_message_resetcoupling),
                getString(R.string.cancel), null,
                getString(R.string.goon),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reset goes through getInstance before createInstance is called; demo
                        // mode is then cleared and registration is started.
                        HWServiceManager.getInstance().resetAppData();
                        EkeyApplication.getApp().setDemoMode(false);
                        HWServiceManager.createInstance();

                        // reset coupling -> move to registration
                        RegistrationActivity_.intent(getActivity()).start();
                    }
                });
    }

    protected void onClickResetSystem() {
        Dialogs.showTextOnlyDialog(getActivity(),
                getString(R.string.dialog_textonly_title_resetsystem),
                getString(R.string.dialog_textonly_message_resetsystem),
                getString(R.string.cancel), null,
                getString(R.string.goon),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The serial number is sent as its decimal string, and local state is
                        // reset only after the device confirms through onResult.
                        HWServiceManager.getInstance().resetScanSystem(String.valueOf(BundleSettings.getSerialnumber()), new ResultVoidHandler() {
                            @Override
                            protected void onResult(Void result) {
                                // Unlike reset coupling, no resetAppData call is made here before
                                // the manager is recreated.
                                EkeyApplication.getApp().setDemoMode(false);
                                HWServiceManager.createInstance();

                                // reset system -> move to registration
                                RegistrationActivity_.intent(getActivity()).start();
                            }

                            @Override
                            protected void onError(Exception e) {
                                super.onError(e);
                                // Bluetooth errors that the base class handles stop here; anything
                                // else is shown as an unknown error and the screen stays open.
                                if (handleBtError(e)) {
                                    return;
                                }
                                handleUnknownError(e);
                            }
                        });
                    }
                });
    }
}
