/*
 * Builds an empty, vertically centred RelativeLayout with a 10 dp left padding to serve as a
 * custom bar view, converting dp to pixels with the display metrics of the given context.
 */
package at.ekey.oem.gui.custom;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CustomActionBar {
	private static int calculatePixel(int dp, Context context) {
		// applyDimension multiplies dp by the display density and the int cast truncates, so on a
		// screen with density 1.5 the 10 dp padding becomes 15 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public static View createCustomEkeyBar(Context context) {
		RelativeLayout customView = new RelativeLayout(context);
		customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		customView.setGravity(Gravity.CENTER_VERTICAL);
		customView.setPadding(calculatePixel(10, context), 0, 0, 0);
		return customView;
	}
}
