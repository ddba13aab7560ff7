/*
 * Subclass that wires the access-right detail screen into its base class: it reads intent extras
 * into fields, creates the progress helper, binds views and the scan button once a content view is
 * set, and posts some callbacks through a Handler. onCreate runs init_ before super.onCreate, so
 * extras and mProgressHelper are already set when afterInject runs. Each setContentView overload
 * then triggers afterSetContentView_, which looks up the views and finally calls afterViews. The
 * nested IntentBuilder_ writes the same extra keys that injectExtras_ reads, so the two must stay
 * in step.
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
import android.widget.ImageView;
import android.widget.Spinner;

import at.ekey.oem.R;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.gui.common.ProgressHelper_;
import at.ekey.oem.util.ImageMap;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class AccessRightDetailActivity_ extends AccessRightDetailActivity {
  /**
   * Created on the thread that constructs the activity, normally the main thread; showToast and
   * onBlueoothError post through it so their base versions run on that thread.
   */
  private Handler handler_ = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Extras and the progress helper are injected before super.onCreate, so the base onCreate and
    // afterInject can already read them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Because every setContentView overload calls afterSetContentView_, this call is what binds
    // the views and calls afterViews.
    setContentView(R.layout.activity_accessright_detail);
  }

  /**
   * afterInject is called last, after the extras and the progress helper are in place.
   */
  private void init_(Bundle savedInstanceState) {
    injectExtras_();
    mProgressHelper = ProgressHelper_.getInstance_(this);
    afterInject();
  }

  /**
   * Looks up each view field by id in the current layout; an id missing from that layout leaves
   * its field null. It reruns on every content view change, so the fields always follow the latest
   * layout.
   */
  private void afterSetContentView_() {
    mBtnScanfinger = ((Button) findViewById(R.id.activity_accessright_btn_scanfinger));
    mSpinnerFinger = ((Spinner) findViewById(R.id.activity_accessright_spinner_finger));
    mImageMap = ((ImageMap) findViewById(R.id.activity_accessright_imagemap));
    mLeftFinger4 = ((ImageView) findViewById(R.id.hand_left_finger_04));
    mRightFinger1 = ((ImageView) findViewById(R.id.hand_right_finger_01));
    mRightFinger2 = ((ImageView) findViewById(R.id.hand_right_finger_02));
    mRfid = ((ImageView) findViewById(R.id.rfid));
    mLeftFinger5 = ((ImageView) findViewById(R.id.hand_left_finger_05));
    mSpinnerUser = ((Spinner) findViewById(R.id.activity_accessright_spinner_user));
    mLeftFinger2 = ((ImageView) findViewById(R.id.hand_left_finger_02));
    mRightFinger4 = ((ImageView) findViewById(R.id.hand_right_finger_04));
    mRightFinger3 = ((ImageView) findViewById(R.id.hand_right_finger_03));
    mLeftFinger1 = ((ImageView) findViewById(R.id.hand_left_finger_01));
    mLeftFinger3 = ((ImageView) findViewById(R.id.hand_left_finger_03));
    mSpinnerRelay = ((Spinner) findViewById(R.id.activity_accessright_spinner_relay));
    mRightFinger5 = ((ImageView) findViewById(R.id.hand_right_finger_05));
    {
      // The button is looked up again so the listener is attached only when that view exists; a
      // click is forwarded to onButtonClick.
      View view = findViewById(R.id.activity_accessright_btn_scanfinger);
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {

          public void onClick(View view) {
            AccessRightDetailActivity_.this.onButtonClick();
          }

        }
        );
      }
    }
    ((ProgressHelper_) mProgressHelper).afterSetContentView_();
    // afterViews runs last, once every view field and the helper's own view step are done.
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
    // onBackPressed was added in API level 5, so below that level a first Back press is routed to
    // it here; repeated key events are skipped, and the event is still passed on to super.
    if (((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK))&&(event.getRepeatCount() == 0)) {
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Entry point for callers; it returns a builder whose intent targets this class.
   */
  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  /**
   * Each extra is copied only when its key is present; a value of the wrong type is logged and the
   * field keeps its earlier value. With no extras at all, no field changes.
   */
  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("at.bluesource.ekey.accessdetails_user")) {
        try {
          mUser = ((User) cast_(extras_.get("at.bluesource.ekey.accessdetails_user")));
        } catch (ClassCastException e) {
          Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
        }
      }
      if (extras_.containsKey("at.bluesource.ekey.accessdetails_access")) {
        try {
          mAccess = ((Access) cast_(extras_.get("at.bluesource.ekey.accessdetails_access")));
        } catch (ClassCastException e) {
          Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
        }
      }
      if (extras_.containsKey("at.bluesource.ekey.accessdetails_chosenuser")) {
        try {
          mChosenUser = ((User) cast_(extras_.get("at.bluesource.ekey.accessdetails_chosenuser")));
        } catch (ClassCastException e) {
          Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
        }
      }
      if (extras_.containsKey("at.bluesource.ekey.accessdetails_relay")) {
        try {
          mRelay = ((Relay) cast_(extras_.get("at.bluesource.ekey.accessdetails_relay")));
        } catch (ClassCastException e) {
          Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
        }
      }
      if (extras_.containsKey("at.bluesource.ekey.accessdetails_adminright")) {
        try {
          // Cast directly rather than through cast_, so a value that is not a Boolean raises
          // ClassCastException here and is logged.
          mIsAdminRight = ((Boolean) extras_.get("at.bluesource.ekey.accessdetails_adminright"));
        } catch (ClassCastException e) {
          Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
        }
      }
      if (extras_.containsKey("at.bluesource.ekey.accessdetails_isnewuser")) {
        try {
          mIsNewUser = ((Boolean) extras_.get("at.bluesource.ekey.accessdetails_isnewuser"));
        } catch (ClassCastException e) {
          Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
        }
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reads the extras when a new intent replaces the current one, so the fields reflect the
    // latest intent.
    injectExtras_();
  }

  @Override
  public void showToast(final String message) {
    // The base method runs later on the handler's thread, not inside this call; any
    // RuntimeException it throws is logged and swallowed.
    handler_.post(new Runnable() {

      public void run() {
        try {
          AccessRightDetailActivity_.super.showToast(message);
        } catch (RuntimeException e) {
          Log.e("AccessRightDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
        }
      }

    }
    );
  }

  @Override
  public void onBlueoothError(final Exception ex) {
    // Same posting as showToast; the runnable captures the exception that was passed in.
    handler_.post(new Runnable() {

      public void run() {
        try {
          AccessRightDetailActivity_.super.onBlueoothError(ex);
        } catch (RuntimeException e) {
          Log.e("AccessRightDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
        }
      }

    }
    );
  }

  /**
   * Unchecked generic cast; the real type check happens at the explicit cast at each call site, so
   * a mismatch throws inside the try blocks of injectExtras_.
   */
  private<T extends Object >T  cast_(Object object) {
    return ((T) object);
  }

  /**
   * Fluent builder: each setter puts one extra under the key that injectExtras_ reads and returns
   * this, so calls chain before get, start or startForResult.
   */
  public static class IntentBuilder_ {
    private final Intent intent_;
    private Context context_;

    public IntentBuilder_(Context context) {
      context_ = context;
      intent_ = new Intent(context, AccessRightDetailActivity_.class);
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
     * startActivityForResult exists only on Activity; any other Context falls back to a plain
     * start, the requestCode is dropped, and no result comes back.
     */
    public void startForResult(int requestCode) {
      if (context_ instanceof Activity) {
        ((Activity) context_).startActivityForResult(intent_, requestCode) ;
      } else {
        context_.startActivity(intent_);
      }
    }

    /**
     * User, Access and Relay are written through the putExtra overload that matches their static
     * type, and injectExtras_ reads them back with get plus a cast.
     */
    public IntentBuilder_ mUser(User mUser) {
      intent_.putExtra("at.bluesource.ekey.accessdetails_user", mUser);
      return this;
    }

    public IntentBuilder_ mAccess(Access mAccess) {
      intent_.putExtra("at.bluesource.ekey.accessdetails_access", mAccess);
      return this;
    }

    public IntentBuilder_ mChosenUser(User mChosenUser) {
      intent_.putExtra("at.bluesource.ekey.accessdetails_chosenuser", mChosenUser);
      return this;
    }

    public IntentBuilder_ mRelay(Relay mRelay) {
      intent_.putExtra("at.bluesource.ekey.accessdetails_relay", mRelay);
      return this;
    }

    /**
     * Stored as a primitive boolean extra; injectExtras_ reads it back as a boxed Boolean.
     */
    public IntentBuilder_ mIsAdminRight(boolean mIsAdminRight) {
      intent_.putExtra("at.bluesource.ekey.accessdetails_adminright", mIsAdminRight);
      return this;
    }

    public IntentBuilder_ mIsNewUser(boolean mIsNewUser) {
      intent_.putExtra("at.bluesource.ekey.accessdetails_isnewuser", mIsNewUser);
      return this;
    }

  }

}
