/*
 * Animated view that plays the RFID enrollment GIF, passing its asset URL to AnimationView.
 */
package at.oem.ekey.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import at.oem.ekey.util.AnimationView;

import com.googlecode.androidannotations.annotations.EView;

@EView
public class RfidAnimationView extends AnimationView {

	public RfidAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs, "file:///android_asset/enrollment_rfid.gif");

	}

}
