/*
 * Extends AppCodeActivity with the setup its annotations describe. onCreate fills mProgressHelper
 * first, then runs the base onCreate, then sets the layout. Every setContentView overload ends in
 * afterSetContentView_, which binds the secure text field and the next button, routes button
 * clicks to nextClicked, and lets the progress helper bind its views. Only then does it call
 * afterViews. showToast and onBlueoothError are re-posted through a Handler rather than run in
 * place. IntentBuilder_ builds the explicit intent that opens this screen.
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
import android.widget.Button;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;
import at.ekey.oem.gui.widgets.SecureTextField;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class AppCodeActivity_ extends AppCodeActivity {

    /**
     * Created along with the activity, so it is bound to the looper of the thread that constructs
     * it, which for an activity is the main thread; everything posted here runs there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so mProgressHelper is set before the base code runs and
        // before afterSetContentView_ calls a method on it, which would fail on null.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // This is the overridden setContentView below, so view binding and afterViews happen as
        // part of onCreate.
        setContentView(R.layout.activity_app_code);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mSecureTextfield = ((SecureTextField) findViewById(R.id.activity_sec_code_securetv1));
        mBtnNext = ((Button) findViewById(R.id.activity_sec_code_btnnext));
        {
            View view = findViewById(R.id.activity_sec_code_btnnext);
            // findViewById returns null when the layout lacks this id; then no listener is set and
            // mBtnNext is null as well.
            if (view!= null) {
                view.setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        nextClicked();
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Called last, so afterViews sees every bound field and a ready progress helper.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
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
        // Below API level 5 the framework does not route the back key to onBackPressed, so it is
        // called here. The repeat-count test fires it once per press, not while the key is held,
        // and default key handling still runs afterwards.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static AppCodeActivity_.IntentBuilder_ intent(Context context) {
        return new AppCodeActivity_.IntentBuilder_(context);
    }

    @Override
    public void showToast(final String message) {
        // Posted even when already on the main thread, so the toast shows after the current call
        // returns. Runtime exceptions are logged instead of reaching the looper.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    AppCodeActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("AppCodeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        // Same deferral and exception logging as showToast, applied to the base error handler.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    AppCodeActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("AppCodeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private Context context;
        private final Intent intent;

        public IntentBuilder_(Context context) {
            this.context = context;
            intent = new Intent(context, AppCodeActivity_ .class);
        }

        public Intent get() {
            return intent;
        }

        public AppCodeActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags already on the intent rather than adding to them.
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            context.startActivity(intent);
        }

        public void startForResult(int requestCode) {
            // Only an Activity can receive a result. From any other context the screen is started
            // plainly and requestCode is ignored.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
