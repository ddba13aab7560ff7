/*
 * Subclass of the user details screen that reads the user from the launching intent, binds eight
 * layout views and the progress helper, then starts afterViews. The extra is read in init_ before
 * the parent onCreate, so mUser is set both when the parent runs and when afterViews follows from
 * setContentView. Replacing the intent with setIntent reads the extra again. Toast and Bluetooth
 * error callbacks are re-posted to the main thread. The nested builder stores the user under the
 * same key that injectExtras_ reads.
 */
package at.oem.ekey.gui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import at.oem.ekey.R;
import at.oem.ekey.data.User;
import at.oem.ekey.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class UserDetailsActivity_
        extends UserDetailsActivity
{

    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
    }

    private void init_(Bundle savedInstanceState) {
        // Extras are read first, so the parent onCreate and afterViews see the passed user.
        injectExtras_();
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mAccessList = ((ListView) findViewById(R.id.activity_user_details_accesslist));
        mCompatSwitch = ((Switch) findViewById(R.id.activity_user_details_state_switch));
        mBtnNewAccess = ((Button) findViewById(R.id.activity_user_details_btn_newaccess));
        mBtnDeleteUser = ((Button) findViewById(R.id.activity_user_details_btn_deleteuser));
        mBtnNewAdminAccess = ((Button) findViewById(R.id.activity_user_details_btn_newaccessadmin));
        mUserImage = ((Spinner) findViewById(R.id.activity_user_details_img));
        mTxtUnderline = ((ImageView) findViewById(R.id.activity_user_details_underline));
        // Ids are looked up without null checks, so a view missing from the layout leaves its
        // field null.
        mTxtName = ((EditText) findViewById(R.id.activity_user_details_txt_name));
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // This is called only after every field above and the progress helper are bound.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((SdkVersionHelper.getSdkInt()<5)&&(keyCode ==  KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static UserDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new UserDetailsActivity_.IntentBuilder_(context);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras or no user key, mUser keeps the value it already had.
        if (extras_!= null) {
            if (extras_.containsKey("at.bluesource.ekey.userdetails_user")) {
                try {
                    // cast_ does no check of its own, so a wrong type only fails at the User cast
                    // here. That failure is logged and leaves mUser unchanged.
                    mUser = ((User) cast_(extras_.get("at.bluesource.ekey.userdetails_user")));
                } catch (ClassCastException e) {
                    Log.e("UserDetailsActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Keeps mUser in step with the new intent; nothing here rebinds views or calls afterViews
        // again.
        injectExtras_();
    }

    @Override
    public void showToast(final String message) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UserDetailsActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("UserDetailsActivity_", ("A runtime exception was thrown while executing code in a runnable"), e);
                }
            }

        }
        );
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        // As in showToast, the error is handled on the main thread, and any RuntimeException from
        // the handler is logged rather than thrown.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UserDetailsActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("UserDetailsActivity_", ("A runtime exception was thrown while executing code in a runnable"), e);
                }
            }

        }
        );
    }

    @SuppressWarnings("unchecked")
    private<T >T cast_(Object object) {
        return ((T) object);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, UserDetailsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public UserDetailsActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                // When the context is not an Activity the request code is ignored and no result
                // comes back.
                context_.startActivity(intent_);
            }
        }

        public UserDetailsActivity_.IntentBuilder_ mUser(User mUser) {
            // This is the key injectExtras_ reads, so a user set here arrives in mUser of the
            // launched screen.
            intent_.putExtra("at.bluesource.ekey.userdetails_user", mUser);
            return this;
        }

    }

}
