/*
 * Concrete subclass that is started for the pager screen and carries out the wiring requested by
 * the annotations on HomeViewPagerActivity. onCreate reads the intent extras before the parent's
 * onCreate and then sets the layout. Every setContentView variant binds the indicator and pager,
 * prepares the progress helper and calls afterViews. showToast and onBlueoothError are re-posted
 * to a Handler, so they run on its looper. IntentBuilder_ assembles the Intent that opens this
 * screen, with an optional start page.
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

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;
import at.ekey.oem.gui.screens.homeviewpager.CustomTitlePageIndicator;
import at.ekey.oem.gui.screens.homeviewpager.CustomViewPager;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class HomeViewPagerActivity_ extends HomeViewPagerActivity {


  /**
   * Created with the activity, so it posts to the looper of the thread that builds the activity.
   */
  private Handler handler_= new Handler();

  @Override
  public void onCreate(Bundle bundle) {
    // Extras are injected first, so mPageIndex is set before the parent's onCreate and before
    // afterViews reads it.
    init_(bundle);
    super.onCreate(bundle);
    setContentView(R.layout.activity_home_viewpager);
  }

  private void init_(Bundle bundle) {
    injectExtras_();
    mProgressHelper = ProgressHelper_.getInstance_(this);
  }

  private void afterSetContentView_() {
    mIndicator = ((CustomTitlePageIndicator) findViewById(R.id.activity_home_viewpager_indicator));
    mPager = ((CustomViewPager) findViewById(R.id.activity_home_viewpager_pager));
    ((ProgressHelper_) mProgressHelper).afterSetContentView_();
    // Runs after the views are looked up, so initViewpager finds mPager and mIndicator already
    // assigned.
    afterViews();
  }

  @Override
  public void setContentView(int layoutResId) {
    super.setContentView(layoutResId);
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
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Back is mapped to onBackPressed by hand only below SDK level 5; the event still goes to
    // super afterwards.
    if ((SdkVersionHelper.getSdkInt() < 5)
        && (keyCode == KeyEvent.KEYCODE_BACK)
        && (event.getRepeatCount() == 0)
        ) {
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey("at.bluesource.ekey.viewpager_page_index")) {
        try {
          // A value that is not an Integer is caught below, and mPageIndex keeps its previous
          // value.
          mPageIndex = ((Integer) extras_.get("at.bluesource.ekey.viewpager_page_index"));
        } catch (ClassCastException e) {
          Log.e("HomeViewPagerActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
        }
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reads mPageIndex from the new intent; the pager is not rebuilt here, so the shown page
    // does not change.
    injectExtras_();
  }

  @Override
  public void showToast(final String message) {
    // Posting lets callers on any thread show a toast; a RuntimeException inside is logged rather
    // than thrown.
    handler_.post(new Runnable() {


      @Override
      public void run() {
        try {
          HomeViewPagerActivity_.super.showToast(message);
        } catch (RuntimeException e) {
          Log.e("HomeViewPagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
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
          HomeViewPagerActivity_.super.onBlueoothError(ex);
        } catch (RuntimeException e) {
          Log.e("HomeViewPagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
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
      intent_ = new Intent(context, HomeViewPagerActivity_.class);
    }

    public Intent get() {
      return intent_;
    }

    public IntentBuilder_ flags(int flags) {
      // setFlags replaces any flags set earlier rather than adding to them.
      intent_.setFlags(flags);
      return this;
    }

    public void start() {
      context_.startActivity(intent_);
    }

    public void startForResult(int requestCode) {
      // Without an Activity there is no caller to receive a result, so this falls back to a plain
      // start.
      if (context_ instanceof Activity) {
        ((Activity) context_).startActivityForResult(intent_, requestCode);
      } else {
        context_.startActivity(intent_);
      }
    }

    public IntentBuilder_ mPageIndex(int mPageIndex) {
      // The page index is read back by injectExtras_ of the started activity under the same key.
      intent_.putExtra("at.bluesource.ekey.viewpager_page_index", mPageIndex);
      return this;
    }

  }

}
