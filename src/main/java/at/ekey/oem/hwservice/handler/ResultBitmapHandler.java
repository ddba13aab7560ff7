/*
 * Result handler for Bitmap responses; it adds nothing to the base handler.
 */
package at.ekey.oem.hwservice.handler;

import android.graphics.Bitmap;

public class ResultBitmapHandler extends ResultHandler<Bitmap> {
}
