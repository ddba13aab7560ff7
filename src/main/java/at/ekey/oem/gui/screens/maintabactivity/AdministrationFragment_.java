/*
 * Binds the administration layout to AdministrationFragment. It inflates fragment_administration
 * when the base returns no view, looks up the view fields by id, attaches click listeners that
 * forward to the base's onClick methods, and then calls afterViews. Views are bound in
 * onViewCreated, so the fields stay unset until then. The nested builder creates instances that
 * carry an arguments Bundle.
 */
package at.ekey.oem.gui.screens.maintabactivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import at.ekey.oem.R;

public final class AdministrationFragment_
    extends AdministrationFragment
{

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before the base onCreate, and so before its login() call; it currently does
        // nothing.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * Inflates the layout if the superclass returns no view.
     * The event afterSetContentView_ is fired in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is stored so that findViewById below can search it; a view returned by the base
        // takes precedence over the inflated layout.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_administration, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens after super so the base setup has already run.
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        // These ids must exist in the layout, because afterViews uses the fields without null
        // checks.
        mCodeSwitch = ((Switch) findViewById(R.id.fragment_administration_security_code_switch));
        mChangeCodeView = findViewById(R.id.fragment_administration_change_codes);
        mResetSystemView = findViewById(R.id.fragment_administration_reset_system);
        mSystemStatusView = findViewById(R.id.fragment_administration_system_status);
        mUserManagementView = findViewById(R.id.fragment_administration_user_management);
        mAccessSettingsView = findViewById(R.id.fragment_administration_access_settings);
        // The settings header is found by the generic layout_header_txt id.
        mSettingsHeader = ((TextView) findViewById(R.id.layout_header_txt));
        {
            // Each listener block skips ids that are absent from the layout, so a layout without
            // an entry simply has no action for it.
            View view = findViewById(R.id.fragment_administration_security_code_text);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdministrationFragment_.this.onClickSecurityCode();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.fragment_administration_reset_system);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdministrationFragment_.this.onClickResetSystem();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.fragment_administration_system_status);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdministrationFragment_.this.onClickSystemStatus();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.fragment_administration_reset_coupling);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdministrationFragment_.this.onClickResetCoupling();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.fragment_administration_user_management);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdministrationFragment_.this.onClickUserAdministration();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.fragment_administration_access_settings);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdministrationFragment_.this.onClickAccessSettings();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.fragment_administration_change_codes);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdministrationFragment_.this.onClickChangeCodes();
                    }
                });
            }
        }
        // Runs last because it uses every field bound above.
        afterViews();
    }

    /**
     * Searches only inside contentView_, so it returns null before onCreateView has run or when
     * the id is not found.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }


        /**
         * Build the fragment with all the arguments set.
         */
        public AdministrationFragment build() {
            AdministrationFragment_ fragment_ = new AdministrationFragment_();
            // Every fragment gets the builder's Bundle as its arguments; the Bundle stays empty
            // because the builder has no setters.
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
