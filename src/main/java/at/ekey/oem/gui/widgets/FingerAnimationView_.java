/*
 * Subclass that adds a one-time hook after inflation. build() creates an instance in code and
 * calls onFinishInflate itself, because no layout inflation would call it.
 */
package at.ekey.oem.gui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public final class FingerAnimationView_
    extends FingerAnimationView
{

    private Context context_;
    private boolean mAlreadyInflated_ = false;

    public FingerAnimationView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * mAlreadyInflated_ makes afterSetContentView_ run only on the first call. The parent's
     * onFinishInflate still runs on every call.
     */
    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static FingerAnimationView build(Context context, AttributeSet attrs) {
        FingerAnimationView_ instance_ = new FingerAnimationView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    private void afterSetContentView_() {
    }
}
