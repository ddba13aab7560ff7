/*
 * Extends DisclaimerActivity with the setup its annotations describe. onCreate sets
 * mProgressHelper, runs the base onCreate and then sets the layout. Every setContentView overload
 * ends in afterSetContentView_, which binds the web view and lets the progress helper bind its
 * views; only then does it call init, so init can load the page into a bound view. The OK menu is
 * inflated from menu_ok and its item is routed to onOkClicked. showToast and onBlueoothError are
 * re-posted through a Handler, and IntentBuilder_ opens the screen.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class DisclaimerActivity_ extends DisclaimerActivity {

    /**
     * Bound to the looper of the constructing thread, the main thread for an activity; posted work
     * runs there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since afterSetContentView_ calls
        // into mProgressHelper.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        // init loads the page into this field, so the lookup has to happen before init is called
        // below.
        mWebView = ((WebView) findViewById(R.id.webview));
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        init();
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
        // Below API level 5 the back key is not routed to onBackPressed, so it is bridged here
        // once per press. Default handling still follows.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static DisclaimerActivity_.IntentBuilder_ intent(Context context) {
        return new DisclaimerActivity_.IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_ok, menu);
        // The menu is shown only if the base call returns true.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The base class gets the first chance at the item; when it handles it, the OK handling
        // below is skipped.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_item_ok:
                onOkClicked();
                break;
            default:
                // Unknown ids return false so the framework keeps looking for another handler.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        // Deferred to the handler's thread. Runtime exceptions from the base handler are logged,
        // not rethrown.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DisclaimerActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("DisclaimerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showToast(final String message) {
        // Same deferral for toasts, so they appear after the current call has finished.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DisclaimerActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("DisclaimerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private Context context;
        private final Intent intent;

        public IntentBuilder_(Context context) {
            this.context = context;
            intent = new Intent(context, DisclaimerActivity_ .class);
        }

        public Intent get() {
            return intent;
        }

        public DisclaimerActivity_.IntentBuilder_ flags(int flags) {
            // Replaces any flags already set on the intent.
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            context.startActivity(intent);
        }

        public void startForResult(int requestCode) {
            // Only an Activity can receive a result. Other contexts start the screen plainly and
            // drop requestCode.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
