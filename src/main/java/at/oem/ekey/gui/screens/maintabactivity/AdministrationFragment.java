/*
 * Drives the administration screen. It shows a settings header and a switch bound to the app code
 * setting, hides the management entries when the stored device is in user mode, and turns taps on
 * entries into page launches, information dialogs or reset flows. Every mode check rereads the
 * device from DatabaseManager and stores it in mDevice, and it falls back to a fixed answer when
 * the query throws SQLException. Both reset flows ask for confirmation first, then reset through
 * HWServiceManager, recreate its instance and return to registration.
 */
package at.oem.ekey.gui.screens.maintabactivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.BtDevice;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.database.DatabaseManager;
import at.oem.ekey.gui.base.BaseFragment;
import at.oem.ekey.gui.screens.HomeViewPagerActivity_;
import at.oem.ekey.gui.screens.RegistrationActivity_;
import at.oem.ekey.gui.widgets.Dialogs;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;
import at.oem.ekey.hwservice.service.HWServiceManager;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;

import java.sql.SQLException;

@EFragment(R.layout.fragment_administration)
public class AdministrationFragment extends BaseFragment {

    @ViewById(R.id.layout_header_txt)
    TextView mSettingsHeader;

    TextView mSettingsEntry;

    TextView mMenuEntry;

    ImageView mMenuIcon;

    @ViewById(R.id.fragment_administration_security_code_switch)
    Switch mCodeSwitch;

    @ViewById(R.id.fragment_administration_user_management)
    View mUserManagementView;

    @ViewById(R.id.fragment_administration_reset_system)
    View mResetSystemView;

    @ViewById(R.id.fragment_administration_access_settings)
    View mAccessSettingsView;

    @ViewById(R.id.fragment_administration_system_status)
    View mSystemStatusView;

    @ViewById(R.id.fragment_administration_change_codes)
    View mChangeCodeView;

    BtDevice mDevice;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // login() runs on every creation, before the views exist.
        login();
    }

    @AfterViews
    protected void afterViews() {
        mSettingsHeader.setText(getString(R.string.settings));
        mCodeSwitch.setChecked(BundleSettings.getAppCodeEnabled());
        // The listener is attached after setChecked, so restoring the stored value does not write
        // it back, while later toggles are saved at once.
        mCodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BundleSettings.setAppCodeEnabled(isChecked);
            }
        });

        hideInUserMode(mUserManagementView);
        hideInUserMode(mAccessSettingsView);
        hideInUserMode(mSystemStatusView);
        hideInUserMode(mResetSystemView);

        // In user mode the change codes entry gets a new label, and the cast requires that view to
        // be a TextView in the layout.
        if (isUserMode()) {
            ((TextView) mChangeCodeView).setText(getString(R.string.dialog_secure_change_user_app_code));
        }
    }

    /**
     * Makes the view visible only when the device is not in user mode and removes it from the
     * layout otherwise.
     */
    private void hideInUserMode(View view) {
        view.setVisibility(!isUserMode() ? View.VISIBLE : View.GONE);
    }

    @Click(value = R.id.fragment_administration_user_management)
    protected void onClickUserAdministration() {
        launchActivityWithIndex(0);
    }

    @Click(value = R.id.fragment_administration_access_settings)
    protected void onClickAccessSettings() {
        launchActivityWithIndex(1);
    }

    @Click(value = R.id.fragment_administration_system_status)
    protected void onClickSystemStatus() {
        launchActivityWithIndex(2);
    }

    /**
     * Page indexes are 0 for user management, 1 for access settings and 2 for system status, and
     * they are passed to HomeViewPagerActivity_ as mPageIndex.
     */
    private void launchActivityWithIndex(int pageIndex) {
        HomeViewPagerActivity_.intent(getActivity()).mPageIndex(pageIndex).start();
    }

    @Click(value = R.id.fragment_administration_security_code_text)
    protected void onClickSecurityCode() {
        // Information dialog with only an OK button and no action.
        Dialogs.showTextOnlyDialog(
                getActivity(),
                getString(R.string.dialog_textonly_title_switch),
                getString(R.string.dialog_textonly_message_switch),
                null, // negative button
                null,
                getString(R.string.ok),
                null
        );
    }

    @Click(value = R.id.fragment_administration_change_codes)
    protected void onClickChangeCodes() {
        // Each of the four device checks queries the database separately, and they run in argument
        // order, so mDevice ends up holding the device read by isUserMode.
        Dialogs.showSecurecodeDialog(
                getActivity(),
                isSecurityCodeAvailable(),
                isUserModeSupported(),
                isAdminMode(),
                isUserMode(),
                BundleSettings.getSecureUserModeEnabled(),
                true,
                null
        );
    }

    /**
     * True when the stored device has no admin finger, and a database error reports the code as
     * unavailable.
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

    /**
     * This also drives visibility in afterViews, and on a database error the device counts as not
     * in user mode, so all entries stay visible.
     */
    private boolean isUserMode() {
        try {
            mDevice = DatabaseManager.getInstance().getDevice();
            return mDevice.isUserMode();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Unlike the other checks, a database error here reports admin mode as true.
     */
    private boolean isAdminMode() {
        try {
            mDevice = DatabaseManager.getInstance().getDevice();
            return mDevice.isAdminMode();
        } catch (SQLException e) {
            return true;
        }
    }

    @Click(value = R.id.fragment_administration_reset_coupling)
    protected void onClickResetCoupling() {
        Dialogs.showTextOnlyDialog(
                getActivity(),
                getString(R.string.dialog_textonly_title_resetcoupling),
                getString(R.string.dialog_textonly_message_resetcoupling),
                getString(R.string.cancel), // negative button
                null,
                getString(R.string.goon),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The reset goes through the current service instance before
                        // createInstance replaces it, and the registration screen starts only
                        // after both steps.
                        HWServiceManager.getInstance().resetAppData();
                        EkeyApplication.getApp().setDemoMode(false);
                        HWServiceManager.createInstance();

                        RegistrationActivity_.intent(getActivity()).start();
                    }
                }
        );
    }

    @Click(value = R.id.fragment_administration_reset_system)
    protected void onClickResetSystem() {

        Dialogs.showTextOnlyDialog(
                this.getActivity(),
                this.getString(R.string.dialog_textonly_title_resetsystem),
                this.getString(R.string.dialog_textonly_message_resetsystem),
                this.getString(R.string.cancel), // negative button
                null,
                this.getString(R.string.goon),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The stored serial number is sent as a string, and the app moves to
                        // registration only in onResult, after the system reset succeeds.
                        HWServiceManager.getInstance().resetScanSystem(
                                String.valueOf(BundleSettings.getSerialnumber()),
                                new ResultVoidHandler() {
                                    @Override
                                    protected void onResult(Void result) {
                                        EkeyApplication.getApp().setDemoMode(false);
                                        HWServiceManager.createInstance();
                                        RegistrationActivity_.intent(AdministrationFragment.this.getActivity()).start();
                                    }

                                    @Override
                                    protected void onError(Exception e) {
                                        super.onError(e);

                                        // handleBtError gets the first chance, and when it returns
                                        // false the error goes to handleUnknownError.
                                        if (!AdministrationFragment.this.handleBtError(e)) {
                                            AdministrationFragment.this.handleUnknownError(e);
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }
}
