/*
 * Wires AdministrationFragment to its layout. It inflates fragment_administration when the parent
 * supplies no view, binds the annotated fields and click handlers once the view exists, and only
 * then calls afterViews. The lifecycle order is onCreate, then onCreateView storing contentView_,
 * then onViewCreated triggering all binding, so the parent's view code must not run before
 * onViewCreated. A static builder creates instances that carry an argument Bundle.
 */
package at.oem.ekey.gui.screens.maintabactivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import at.oem.ekey.R;

public final class AdministrationFragment_
    extends AdministrationFragment
{

    /**
     * Root view returned from onCreateView, and findViewById searches only below it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before the parent's onCreate and its login() call.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        // Fields are looked up by id in contentView_, and an id missing from the layout leaves its
        // field null.
        mCodeSwitch = ((Switch) findViewById(R.id.fragment_administration_security_code_switch));
        mSystemStatusView = findViewById(R.id.fragment_administration_system_status);
        mSettingsHeader = ((TextView) findViewById(R.id.layout_header_txt));
        mAccessSettingsView = findViewById(R.id.fragment_administration_access_settings);
        mResetSystemView = findViewById(R.id.fragment_administration_reset_system);
        mChangeCodeView = findViewById(R.id.fragment_administration_change_codes);
        mUserManagementView = findViewById(R.id.fragment_administration_user_management);
        {
            View view = findViewById(R.id.fragment_administration_access_settings);
            // Each click listener is attached only if its view exists, and each one forwards to
            // the matching parent handler.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickAccessSettings();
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
                        onClickSystemStatus();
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
                        onClickResetCoupling();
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
                        onClickResetSystem();
                    }

                });
            }
        }
        {
            View view = findViewById(R.id.fragment_administration_security_code_text);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSecurityCode();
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
                        onClickChangeCodes();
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
                        onClickUserAdministration();
                    }

                });
            }
        }
        // afterViews runs last so that it sees every bound field and the listeners above.
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may supply its own view. Otherwise the layout is inflated without attaching
        // it to the container, which the fragment framework does itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_administration, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here because findViewById needs contentView_, which exists only once
        // onCreateView has returned.
        afterSetContentView_();
    }

    /**
     * Returns null before onCreateView has stored a root view, which the binding code tolerates
     * for click targets.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    /**
     * Build a AdministrationFragment by setting the arguments on it.
     */
    public static AdministrationFragment_ .FragmentBuilder_ builder() {
        return new AdministrationFragment_ .FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    /**
     * A fragment builder for AdministrationFragment. Instantiate it with its builder
     * method AdministrationFragment_#builder() and then call
     * build() to get the fragment instance.
     */
    public static class FragmentBuilder_ {

        private Bundle args = new Bundle();

        private FragmentBuilder_() {
        }

        /**
         * Each build creates a new fragment and hands it the builder's Bundle, and since nothing
         * in the builder adds entries, the arguments are empty.
         */
        public AdministrationFragment build() {
            AdministrationFragment_ fragment_ = new AdministrationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
