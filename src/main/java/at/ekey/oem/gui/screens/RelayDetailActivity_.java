/*
 * Completes RelayDetailActivity by setting mRelay from the launching intent, inflating the layout
 * and binding the view fields before afterViews runs. onCreate injects the extras before the base
 * onCreate, and every setContentView overload binds the views, wires the new-access button and
 * then calls afterViews. Toast and Bluetooth-error callbacks are reposted to the handler so they
 * run on the thread that created the activity. IntentBuilder_ builds the launching intent with the
 * relay under the same extra key that injectExtras_ reads.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.data.Relay;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class RelayDetailActivity_ extends RelayDetailActivity {
    
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so mRelay and mProgressHelper are ready when the base class
        // and afterViews use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_detail);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mTvPercent = ((TextView) findViewById(R.id.activity_relay_detail_tvPercent));
        mLayoutHeader2 = ((LinearLayout) findViewById(R.id.layout_header2));
        mTxtUnderline = ((ImageView) findViewById(R.id.activity_relay_details_underline));
        mSpinnerZnR = ((Spinner) findViewById(R.id.activity_relay_detail_spinner_znr));
        mLayoutHeader1 = ((LinearLayout) findViewById(R.id.layout_header1));
        mSpinnerImg = ((Spinner) findViewById(R.id.activity_relay_detail_spinner_img));
        mEdittext = ((EditText) findViewById(R.id.activity_relay_detail_txt_name));
        mAccessList = ((ListView) findViewById(R.id.activity_relay_detail_accesslist));
        mSeekbar = ((SeekBar) findViewById(R.id.activity_relay_detail_seek));
        mTvText = ((TextView) findViewById(R.id.activity_relay_detail_tvMessage));
        View view = findViewById(R.id.activity_relay_detail_btn_newaccess);
        if (view!= null) view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RelayDetailActivity_.this.onButtonClick();
            }
        });
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Called last, once every field above and the progress helper are bound, because
        // afterViews reads them all.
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
        // On platforms below SDK level 5, a first back-key press is routed to onBackPressed before
        // normal key handling continues.
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static RelayDetailActivity_.IntentBuilder_ intent(Context context) {
        return new RelayDetailActivity_.IntentBuilder_(context);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // If the extra is missing or has the wrong type, mRelay stays null and the logged
            // ClassCastException is the only sign.
            if (extras_.containsKey("at.bluesource.ekey.relaydetail_relay")) {
                try {
                    mRelay = ((Relay) cast_(extras_.get("at.bluesource.ekey.relaydetail_relay")));
                } catch (ClassCastException e) {
                    Log.e("RelayDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replaced intent re-reads the relay extra, but the views already filled by afterViews
        // are not refreshed.
        injectExtras_();
    }

    @Override
    public void showToast(String message) {
        final String message_ = message;
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions thrown by the base implementation are logged instead of
                    // propagating out of the posted runnable.
                    RelayDetailActivity_.super.showToast(message_);
                } catch (RuntimeException e) {
                    Log.e("RelayDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onBlueoothError(Exception ex) {
        final Exception ex_ = ex;
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RelayDetailActivity_.super.onBlueoothError(ex_);
                } catch (RuntimeException e) {
                    Log.e("RelayDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Unchecked cast; a wrong type shows up where the result is assigned, which the caller
     * catches.
     */
    private <T >T cast_(Object object) {
        return ((T) object);
    }

    public static class IntentBuilder_ {

        private Context context;
        private final Intent intent;

        public IntentBuilder_(Context context) {
            this.context = context;
            intent = new Intent(context, RelayDetailActivity_.class);
        }

        public Intent get() {
            return intent;
        }

        public RelayDetailActivity_.IntentBuilder_ flags(int flags) {
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            context.startActivity(intent);
        }

        public void startForResult(int requestCode) {
            // Only an Activity context can receive a result; any other context starts the screen
            // normally and the request code is dropped.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }

        public RelayDetailActivity_.IntentBuilder_ mRelay(Relay mRelay) {
            // Uses the same key that injectExtras_ reads, so a relay set here becomes mRelay on
            // the new screen.
            intent.putExtra("at.bluesource.ekey.relaydetail_relay", mRelay);
            return this;
        }

    }

}
