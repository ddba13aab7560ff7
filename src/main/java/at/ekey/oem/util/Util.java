/*
 * Converts between density-independent sizes and pixels using the application's display density,
 * and between bitmaps and Base64 text of their PNG encoding.
 */
package at.ekey.oem.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.ekey.oem.application.EkeyApplication;

import java.io.ByteArrayOutputStream;

public class Util {

	public static int DPI2PX(int dpi) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel, so 3 at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpi * EkeyApplication.getApp().getResources().getDisplayMetrics().density + 0.5f);
	}


	public static int PX2DPI(int px) {
		return (int) (px / EkeyApplication.getApp().getResources().getDisplayMetrics().density + 0.5f);
	}
	
	public static String bitmapToBase64(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] byteArrayImage = baos.toByteArray();
		return Base64.encodeToString(byteArrayImage, 0);
	}
	
	public static Bitmap base64ToBitmap(String base64) {
		if (base64 == null) {
			return null;
		}
		byte[] decodedByte = Base64.decode(base64.getBytes(), 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

}
