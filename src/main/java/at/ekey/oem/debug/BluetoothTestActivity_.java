/*
 * Binds the Bluetooth test layout to the click methods of BluetoothTestActivity and routes dialog,
 * toast and Bluetooth-error calls through a Handler. onCreate prepares the progress helper, runs
 * the parent onCreate and then sets the layout. Each setContentView override then looks up the
 * serial field and thirteen buttons, attaches listeners, finishes the progress helper setup and
 * calls afterViews. showResponse, showToast and onBlueoothError post their parent versions to the
 * Handler and log any RuntimeException. IntentBuilder_ builds and starts the Intent that opens
 * this screen.
 */
package at.ekey.oem.debug;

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

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class BluetoothTestActivity_
    extends BluetoothTestActivity
{


    /**
     * Created together with the activity object, so it uses the Looper of that thread; posted
     * Runnables run there in posting order.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mProgressHelper is assigned before super.onCreate, so it already exists while the
        // parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Setting the layout goes through the override below, which is where views get bound and
        // afterViews runs.
        setContentView(R.layout.activity_bluetooth_test);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * Runs after every setContentView variant. A second setContentView call rebinds the field and
     * listeners and calls afterViews again, which shows the enable-Bluetooth dialog again.
     */
    private void afterSetContentView_() {
        // The cast assumes this id is an EditText. A layout without it leaves mTxtSerial null, and
        // the clicks that read the serial then fail.
        mTxtSerial = ((EditText) findViewById(R.id.activity_bluetooth_test_serial));
        {
            View view = findViewById(R.id.activity_bluetooth_test_btnupdateuser);
            // A layout that lacks this id just gets no such action; the same null check guards
            // each button below.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // The qualified this reaches the activity rather than the anonymous
                        // listener.
                        BluetoothTestActivity_.this.clickUpdateUser();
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
                        BluetoothTestActivity_.this.clickReset();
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
                        BluetoothTestActivity_.this.clickAccessUser();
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
                        BluetoothTestActivity_.this.clickAccessCreate();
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
                        BluetoothTestActivity_.this.clickAccessRelay();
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
                        BluetoothTestActivity_.this.clickChangeCode();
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
                        BluetoothTestActivity_.this.clickConnect();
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
                        BluetoothTestActivity_.this.clickUpdateRelay();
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
                        BluetoothTestActivity_.this.clickUser();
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
                        BluetoothTestActivity_.this.clickGetRelays();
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
                        BluetoothTestActivity_.this.clickDeleteUser();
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
                        BluetoothTestActivity_.this.clickLogin();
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
                        BluetoothTestActivity_.this.clickChangeBrightness();
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // The progress helper finishes its view setup first; afterViews then starts with every
        // view already bound.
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
        // On SDK levels below 5, a first back press (not a key repeat) is mapped to onBackPressed.
        // On later levels the condition is false, and in both cases the parent still handles the
        // key.
        if (((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK))&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Typical use is intent(context).start(), or flags(...) followed by get() to obtain the Intent
     * without starting it.
     */
    public static BluetoothTestActivity_ .IntentBuilder_ intent(Context context) {
        return new BluetoothTestActivity_ .IntentBuilder_(context);
    }

    @Override
    public void showResponse(final String title, final String response) {
        // Posts instead of calling directly, so the dialog is shown on the Handler's thread
        // whichever thread the result handler uses. The method returns before the dialog appears.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // The qualified super call reaches the parent's method; calling showResponse
                    // here would post again without end.
                    BluetoothTestActivity_.super.showResponse(title, response);
                } catch (RuntimeException e) {
                    // A RuntimeException thrown inside the posted code is logged and dropped, so
                    // the user sees nothing for that failure.
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Same posting pattern as showResponse, applied to toasts.
     */
    @Override
    public void showToast(final String message) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    BluetoothTestActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Same posting pattern for the Bluetooth error callback; the exception is captured now and
     * handled later on the Handler thread.
     */
    @Override
    public void onBlueoothError(final Exception ex) {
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

    /**
     * Holds the calling context and an explicit Intent that targets this class.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, BluetoothTestActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any earlier flags, so after two calls only the last value remains.
         * Returns this for chaining.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * startActivityForResult needs an Activity. From any other Context the screen is started
         * normally, the request code is dropped and no result comes back.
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
