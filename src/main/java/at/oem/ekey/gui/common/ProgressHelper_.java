/*
 * Subclass that binds the helper to a Context and routes visibility updates through a Handler.
 * getInstance_ and rebind both store the context and rerun init_. init_ sets mRootContext when the
 * context is an Activity and then calls init, which requests the window feature and refreshes the
 * indicator.
 */
package at.oem.ekey.gui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class ProgressHelper_ extends ProgressHelper {
  private Handler handler_ = new Handler();
  private Context context_;

  private ProgressHelper_(Context context) {
    context_ = context;
    init_();
  }

  public void afterSetContentView_() {
    if (!(context_ instanceof Activity)) {
      return ;
    }
  }

  public View findViewById(int id) {
    return ((Activity) context_).findViewById(id) ;
  }

  private void init_() {
    if (context_ instanceof Activity) {
      Activity activity = ((Activity) context_);
    }
    if (context_ instanceof Activity) {
      this.mRootContext = ((Activity) context_);
    }
    init();
  }

  public static ProgressHelper_ getInstance_(Context context) {
    return new ProgressHelper_(context);
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  public void updateProgressBarVisibility() {
    // Each update is posted, so it runs later on the handler's thread in posting order; a
    // RuntimeException is logged instead of thrown.
    handler_.post(new Runnable() {

      public void run() {
        try {
          ProgressHelper_.super.updateProgressBarVisibility();
        } catch (RuntimeException e) {
          Log.e("ProgressHelper_", "A runtime exception was thrown while executing code in a runnable", e);
        }
      }

    }
    );
  }

}
