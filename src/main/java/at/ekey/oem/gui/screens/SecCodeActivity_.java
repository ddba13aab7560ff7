/*
 * Subclass that binds the layout's views into the parent's fields, attaches the next button's
 * click handler, and then calls afterViews. onCreate prepares the progress helper before the
 * parent's onCreate and then sets the layout, and every setContentView overload repeats the view
 * binding. onBlueoothError and showToast are reposted to a Handler, so the parent's versions run
 * later on that Handler's thread and any runtime exception they throw is logged. IntentBuilder_
 * creates an explicit intent for this class and starts it.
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

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;
import at.ekey.oem.gui.widgets.SecureTextField;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class SecCodeActivity_
    extends SecCodeActivity
{

    /**
     * Created when the activity is constructed, so it posts to the looper of that thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so mProgressHelper is already set when the parent's setup
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Because of the override below, this also binds the views and calls afterViews.
        setContentView(R.layout.activity_sec_code);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mSecureTextfield = ((SecureTextField) findViewById(R.id.activity_sec_code_securetv1));
        mBtnNext = ((Button) findViewById(R.id.activity_sec_code_btnnext));
        {
            View view = findViewById(R.id.activity_sec_code_btnnext);
            // If the layout has no such button, no listener is attached and next does nothing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        nextClicked();
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Called last, since it needs both bound views to be present.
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
        // onBackPressed does not exist before API level 5, so on older versions the first back
        // press is routed to it by hand; the key event is still passed to super.
        if ((SdkVersionHelper.getSdkInt()<5)&&(keyCode == android.view.KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static SecCodeActivity_.IntentBuilder_ intent(Context context) {
        return new SecCodeActivity_.IntentBuilder_(context);
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        // Posting the call defers it to the Handler's thread instead of running it on the caller's
        // thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SecCodeActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("SecCodeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showToast(final String message) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SecCodeActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("SecCodeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_ {

        private Context context_;
        /**
         * Sets no data URI; checkCode reads one, so callers must add it through get() before
         * starting.
         */
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SecCodeActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SecCodeActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags already on the intent instead of adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity can receive a result; any other context falls back to a plain
            // start, and no result is returned.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
