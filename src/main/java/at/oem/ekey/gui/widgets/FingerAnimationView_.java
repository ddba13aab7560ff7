/*
 * Subclass of FingerAnimationView that adds a one-time hook after inflation and then hands off to
 * the parent's onFinishInflate. Views built from code go through build, which constructs the view
 * and runs that inflation step itself.
 */
package at.oem.ekey.gui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public final class FingerAnimationView_
    extends FingerAnimationView
{

    private boolean mAlreadyInflated_ = false;
    private Context context_;

    public FingerAnimationView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    @SuppressWarnings("unused")
    private void afterSetContentView_() {

    }

    public static FingerAnimationView build(Context context, AttributeSet attrs) {
        FingerAnimationView_ instance = new FingerAnimationView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the hook to a single run, even when onFinishInflate is called twice, once
        // by build and once more later, while the parent's onFinishInflate still runs on every
        // call.
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Stores the view's context. The Activity branch has no effect yet.
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity _activity = ((Activity) context_);
        }
    }

}
