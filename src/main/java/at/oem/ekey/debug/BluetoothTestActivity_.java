/*
 * Concrete activity that sets the test layout, binds the serial field and each button to its click
 * method, and then runs afterViews. Binding happens inside every setContentView overload, so it
 * follows the layout whichever overload is used. onCreate reaches it through its own
 * setContentView call after the base onCreate. showResponse, onBlueoothError and showToast are
 * rerouted through a Handler so their work runs on that handler's thread, with runtime exceptions
 * logged instead of thrown. A nested builder creates intents that target this class.
 */
package at.oem.ekey.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import at.oem.ekey.R;
import at.oem.ekey.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class BluetoothTestActivity_
    extends BluetoothTestActivity
{

    /**
     * Created during construction, so it posts to the Looper of the thread that constructs the
     * activity. All three posting overrides share it.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the progress helper before super.onCreate, so the base onCreate and the later
        // binding step both find it in place.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the overridden setContentView, which binds the views and calls afterViews.
        // The service was assigned in super.onCreate just before this.
        setContentView(R.layout.activity_bluetooth_test);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        // Assigned before any listener or afterViews runs, so handlers reading the serial find the
        // field bound.
        mTxtSerial = ((EditText) findViewById(R.id.activity_bluetooth_test_serial));
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnupdateuser);
            // A button missing from the layout is skipped, leaving its click method unreachable
            // rather than causing an error.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickUpdateUser();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnaccesscreate);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickAccessCreate();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnconnect);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickConnect();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnaccessrelay);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickAccessRelay();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnupdaterelay);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickUpdateRelay();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnuser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickUser();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btngetrelays);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickGetRelays();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnaccessuser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickAccessUser();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnreset);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickReset();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnchangebrightness);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickChangeBrightness();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnlogin);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickLogin();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btndeleteuser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickDeleteUser();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnchangecode);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        clickChangeCode();
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Runs last, after the field, listeners and progress helper are bound. A second
        // setContentView call binds everything again and runs afterViews again.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding follows the layout here and in the two overloads below, so views always exist
        // before findViewById is used.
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
        // Below SDK 5, a first back press with no repeat calls onBackPressed. The event is then
        // still passed to super, whose value is returned.
        if ((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starting point for opening this screen, for example intent(context).start().
     */
    public static BluetoothTestActivity_ .IntentBuilder_ intent(Context context) {
        return new BluetoothTestActivity_ .IntentBuilder_(context);
    }

    @Override
    public void showResponse(final String title, final String body) {
        // Defers the dialog to the handler's thread. The method returns at once, before the dialog
        // is shown.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // The qualified super call reaches the parent implementation directly, so the
                    // runnable does not post itself again.
                    BluetoothTestActivity_.super.showResponse(title, body);
                } catch (RuntimeException e) {
                    // A runtime exception from the dialog is logged here instead of leaving the
                    // runnable and reaching the handler's Looper.
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void onBlueoothError(final Exception ex) {
        // Same posting pattern as showResponse, applied to the inherited Bluetooth error callback.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    BluetoothTestActivity_.super.onBlueoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showToast(final String errorId) {
        // Same posting pattern, so the inherited toast method runs on the handler's thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    BluetoothTestActivity_.super.showToast(errorId);
                } catch (RuntimeException e) {
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Wraps one Intent aimed at this activity. The context given to it is the one used to start
     * the intent.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, BluetoothTestActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set earlier rather than adding to them; the builder is
         * returned for chaining.
         */
        public BluetoothTestActivity_ .IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Only an Activity context can deliver a result. Any other context falls back to a plain
         * start, and the request code is dropped.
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
