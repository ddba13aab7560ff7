/*
 * Animation view fixed to the finger enrollment GIF in the app's assets, which it passes to the
 * AnimationView constructor.
 */
package at.ekey.oem.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import at.ekey.oem.util.AnimationView;

public class FingerAnimationView extends AnimationView {

    public FingerAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs, "file:///android_asset/enrollment_finger.gif");
    }
}
