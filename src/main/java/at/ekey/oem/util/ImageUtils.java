/*
 * Shrinks, rotates, decodes and JPEG-compresses bitmaps, and looks up a gallery image's file path.
 * getSampleSize and getSampleSizeForCrop turn image dimensions and a positive maximum edge into a
 * divisor of at least 1. downscaleImage and downscaleImageForCrop divide the bitmap's edges by
 * that divisor. The decode methods first read only the bounds, then decode again with the divisor
 * rounded into inSampleSize.
 */
package at.ekey.oem.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

	/**
	 * Each edge is divided and truncated, so 4000x3000 with maxEdge 1000 becomes 1000x750.
	 */
	public static Bitmap downscaleImage(Bitmap bitmap, int maxEdge) {
		float scaleFactor = getSampleSize(bitmap.getWidth(), bitmap.getHeight(), maxEdge);

		return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / scaleFactor), (int)(bitmap.getHeight() / scaleFactor), true);
	}
	
	public static Bitmap downscaleImageForCrop(Bitmap bitmap, int maxEdge) {
		float scaleFactor = getSampleSizeForCrop(bitmap.getWidth(), bitmap.getHeight(), maxEdge);

		return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / scaleFactor), (int)(bitmap.getHeight() / scaleFactor), true);
	}
	
	/**
	 * Degree 0 returns the same bitmap object; any other angle yields a new bitmap sized to the
	 * rotated bounds, so 90 degrees swaps width and height.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		if (degree != 0) {
	    	int w = bitmap.getWidth();
	        int h = bitmap.getHeight();
	
	        int cx = w / 2;
	        int cy = h / 2;
	
	        Matrix matrix = new Matrix();
	        matrix.reset();
	        matrix.setRotate(degree, -cx, -cy);
	    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		}
        
		return bitmap;
	}
	
	/**
	 * Keeps the tighter of the two edge ratios so both edges fit: 4000x3000 with maxEdge 1000
	 * gives min(0.25, 0.333) = 0.25 and returns 4, and an image already within maxEdge returns 1.
	 */
	public static float getSampleSize(int width, int height, int maxEdge) {
		float scaleFactor = 1f;
		if (width > maxEdge) {
			scaleFactor = Math.min(scaleFactor, (float)maxEdge / (float)width);
		}
		if (height > maxEdge) {
			scaleFactor = Math.min(scaleFactor, (float)maxEdge / (float)height);
		}
		scaleFactor = 1f / scaleFactor;

		return scaleFactor;
	}
	
	/**
	 * Keeps the larger of the two ratios: 4000x3000 with maxEdge 1000 gives max(0.25, 1/3000) =
	 * 0.25 and returns 4, while 800x3000 returns 1.
	 */
	public static float getSampleSizeForCrop(int width, int height, int maxEdge) {
		float scaleFactor1 = 1f;
		if (width > maxEdge) {
			scaleFactor1 = Math.min(1f, (float)maxEdge / (float)width);
		}
		float scaleFactor2 = 1f;
		if (height > maxEdge) {
			scaleFactor2 = Math.min(1f, 1f / height);
		}
		float scaleFactor = Math.max(scaleFactor2, scaleFactor1);
		scaleFactor = 1f / scaleFactor;

		return scaleFactor;
	}
	
	public static Bitmap decodeImage(byte[] input, int maxSize) {
		BitmapFactory.Options optionsIn = new BitmapFactory.Options();
		BitmapFactory.Options optionsOut = new BitmapFactory.Options();
		optionsIn.inJustDecodeBounds = true;

		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		// BitmapFactory rounds inSampleSize down to a power of two, so a divisor of 3.2 becomes 3
		// and then 2, and the result can still exceed maxSize.
		BitmapFactory.decodeByteArray(input, 0, input.length, optionsIn);
		float sampleSize = getSampleSize(optionsIn.outWidth, optionsIn.outHeight, maxSize);
		optionsOut.inSampleSize = Math.round(sampleSize);

		return BitmapFactory.decodeByteArray(input, 0, input.length, optionsOut);
	}
	
	public static byte[] getCompressedBitmapData(Bitmap bitmap, int quality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG quality runs from 0 to 100, and any alpha channel is dropped.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		
		return stream.toByteArray();
	}
	
	public static Bitmap decodeImageFile(String filePath, int maxSize) {
		BitmapFactory.Options optionsIn = new BitmapFactory.Options();
		BitmapFactory.Options optionsOut = new BitmapFactory.Options();
		optionsIn.inJustDecodeBounds = true;

		// Same two-pass bounds-then-decode sizing as decodeImage, reading from a file path.
		BitmapFactory.decodeFile(filePath, optionsIn);
		float sampleSize = getSampleSize(optionsIn.outWidth, optionsIn.outHeight, maxSize);
		optionsOut.inSampleSize = Math.round(sampleSize);

		return BitmapFactory.decodeFile(filePath, optionsOut);
	}
	
	
	public static Bitmap decodeImageForCrop(byte[] input, int maxSize) {
		if (input != null) {
		
		BitmapFactory.Options optionsIn = new BitmapFactory.Options();
		BitmapFactory.Options optionsOut = new BitmapFactory.Options();
		optionsIn.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(input, 0, input.length, optionsIn);
		float sampleSize = getSampleSizeForCrop(optionsIn.outWidth, optionsIn.outHeight, maxSize);
		optionsOut.inSampleSize = Math.round(sampleSize);

		return BitmapFactory.decodeByteArray(input, 0, input.length, optionsOut);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the file path from the DATA column of the first row of the query result, or null
	 * when the query gives no cursor or no row.
	 */
	public static String getFilePathFromGalleryPicture(Uri image, Activity activity)
	{
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = activity.getContentResolver().query(image, filePathColumn, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Throws IllegalArgumentException if the result lacks the DATA column; the finally
			// block still closes the cursor.
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
		} finally {
			cursor.close();
		}
	}
	
}
