/*
 * Subclass of the code-entry screen that binds its layout views, its click handler and the
 * progress helper, then starts afterViews. onCreate sets the progress helper, runs the parent
 * onCreate with its theme setup, and then sets the layout. Each setContentView overload looks up
 * the views right after inflation, so the fields are bound before afterViews reads them. Callbacks
 * that may arrive off the main thread are re-posted through a Handler, and a nested builder
 * creates and launches intents for this screen.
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

import at.oem.ekey.R;
import at.oem.ekey.gui.common.ProgressHelper_;
import at.oem.ekey.gui.widgets.SecureTextField;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class SecCodeActivity_
    extends SecCodeActivity
{

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, the main
     * thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sec_code);
    }

    private void init_(Bundle savedInstanceState) {
        // This must be set before super.onCreate, because afterSetContentView_ casts and uses it
        // once the layout is set.
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mBtnNext = ((Button) findViewById(R.id.activity_sec_code_btnnext));
        mSecureTextfield = ((SecureTextField) findViewById(R.id.activity_sec_code_securetv1));
        {
            View view = findViewById(R.id.activity_sec_code_btnnext);
            // The null check keeps a layout without the button from crashing; a click reaches
            // nextClicked.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SecCodeActivity_.this.nextClicked();
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // afterViews runs last so mBtnNext and mSecureTextfield are bound before it disables the
        // button and attaches the listener.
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
        // Before API level 5 the platform had no onBackPressed, so a first, non-repeated back key
        // press calls it here. The event is still passed on to super.
        if ((SdkVersionHelper.getSdkInt()<5)&&(keyCode ==  KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static SecCodeActivity_.IntentBuilder_ intent(Context context) {
        return new SecCodeActivity_.IntentBuilder_(context);
    }

    @Override
    public void showToast(final String message) {
        // Posting lets showToast be called from any thread; a RuntimeException inside is logged
        // instead of reaching the caller.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SecCodeActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("SecCodeActivity_", ("A runtime exception was thrown while executing code in a runnable"), e);
                }
            }

        }
        );
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SecCodeActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("SecCodeActivity_", ("A runtime exception was thrown while executing code in a runnable"), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SecCodeActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SecCodeActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Without an Activity context there is no caller to receive a result, so the intent is
         * started plainly and the request code is dropped.
         */
        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
