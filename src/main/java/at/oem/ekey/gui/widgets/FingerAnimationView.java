/*
 * Plays the finger enrollment GIF by handing a fixed asset path to AnimationView; the attribute
 * constructor lets XML layouts inflate it.
 */
package at.oem.ekey.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import at.oem.ekey.util.AnimationView;

import com.googlecode.androidannotations.annotations.EView;

/**
 * Custom Gif-Animation-View for the finger enrollment animation
 */
@EView
public class FingerAnimationView extends AnimationView
{

  public FingerAnimationView(Context context, AttributeSet attrs)
  {
    super(context, attrs,"file:///android_asset/enrollment_finger.gif");
  }

}
