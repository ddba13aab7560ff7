/*
 * Opens the user-details screen on top of UserDetailsActivity by wiring its dependencies into the
 * inherited fields. In onCreate, the user passed with the launching intent is read into mUser and
 * a progress helper is obtained before the parent's onCreate runs. Any setContentView call then
 * looks up the views into the inherited fields, lets the progress helper finish its setup and
 * calls afterViews. showToast and onBlueoothError hand the parent's work to a Handler, which logs
 * any runtime exception instead of passing it on. IntentBuilder_ builds the intent that starts
 * this screen, storing the user under the same key injectExtras_ reads.
 */
package at.ekey.oem.gui.screens;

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
import android.widget.Switch;

import at.ekey.oem.R;
import at.ekey.oem.data.User;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class UserDetailsActivity_
    extends UserDetailsActivity
{

    /**
     * The Handler uses the looper of the thread that constructs the activity, which for an
     * activity is the main thread, so posted work runs there.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are injected before super.onCreate so that mUser is already set when the parent's
        // onCreate and afterViews run.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // This call goes through the override below, which binds the views and calls afterViews.
        setContentView(R.layout.activity_user_details);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * The view fields stay null until this runs; afterViews comes last so it can use every bound
     * view and the prepared progress helper.
     */
    private void afterSetContentView_() {
        mAccessList = ((ListView) findViewById(R.id.activity_user_details_accesslist));
        mTxtName = ((EditText) findViewById(R.id.activity_user_details_txt_name));
        mBtnDeleteUser = ((Button) findViewById(R.id.activity_user_details_btn_deleteuser));
        mBtnNewAdminAccess = ((Button) findViewById(R.id.activity_user_details_btn_newaccessadmin));
        mTxtUnderline = ((ImageView) findViewById(R.id.activity_user_details_underline));
        mBtnNewAccess = ((Button) findViewById(R.id.activity_user_details_btn_newaccess));
        mCompatSwitch = ((Switch) findViewById(R.id.activity_user_details_state_switch));
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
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
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Below API level 5 the platform does not route the back key to onBackPressed, so
                // it is called here once per press and key repeats are ignored.
                if (SdkVersionHelper.getSdkInt()< 5) {
                    if (event.getRepeatCount() == 0) {
                        onBackPressed();
                    }
                }
                break;
            default:
                break;
        }
        // The key event is still passed to the parent in every case.
        return super.onKeyDown(keyCode, event);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void showToast(final String message) {
        // The parent's toast runs later on the handler's thread, so this may be called from any
        // thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UserDetailsActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("UserDetailsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        // Same posting as showToast: the parent's error handling runs on the handler's thread, and
        // a runtime exception it throws is only logged.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UserDetailsActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("UserDetailsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    private void injectExtras_() {
        // With no extras or no user key, mUser keeps whatever value it already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("at.bluesource.ekey.userdetails_user")) {
                try {
                    // A value of the wrong type is logged and mUser is left unchanged instead of
                    // failing onCreate.
                    mUser = cast(extras_.get("at.bluesource.ekey.userdetails_user"));
                } catch (ClassCastException e) {
                    Log.e("UserDetailsActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private<T >T cast(Object o) {
        return ((T) o);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading the extras keeps mUser in step with any intent set after creation.
        injectExtras_();
    }

    public static class IntentBuilder_ {

        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, UserDetailsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Only an Activity can receive a result; any other context falls back to a plain start, so
         * no result comes back.
         */
        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

        public IntentBuilder_ mUser(User mUser) {
            // putExtra accepts the User only because it is Parcelable or Serializable.
            intent_.putExtra("at.bluesource.ekey.userdetails_user", mUser);
            return this;
        }

    }

}
