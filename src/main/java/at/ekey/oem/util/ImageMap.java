package at.ekey.oem.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The hand picture with a tappable area for each finger and one for RFID. The left hand lies on
 * the left half, from the little finger to the thumb, the right hand on the right half, from the
 * thumb to the little finger; the RFID area is the band below the fingers. Each area's "name" is
 * the ordinal of its FingerEnum.
 */
public class ImageMap extends AppCompatImageView {

	public interface OnImageMapClickedHandler {
		void onImageMapClicked(int id, ImageMap imageMap);

		void onImageMapClicked(int id);

		void onBubbleClicked(int id);
	}

	// FingerEnum ordinals of the finger areas, from left to right
	private static final String[] FINGER_AREA_NAMES = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
	private static final String RFID_AREA_NAME = "13";
	// The finger areas take the upper part of the picture
	private static final float FINGER_AREA_HEIGHT = 0.7f;

	private List<OnImageMapClickedHandler> mHandlers = new ArrayList<OnImageMapClickedHandler>();

	public ImageMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOnImageMapClickedHandler(OnImageMapClickedHandler handler) {
		mHandlers.add(handler);
	}

	/**
	 * Only the attribute "name" exists; other keys give null.
	 */
	public String getAreaAttribute(int areaId, String key) {
		if (!"name".equals(key) || areaId < 0 || areaId > FINGER_AREA_NAMES.length) {
			return null;
		}
		return areaId < FINGER_AREA_NAMES.length ? FINGER_AREA_NAMES[areaId] : RFID_AREA_NAME;
	}

	private int getAreaAt(float x, float y) {
		if (getWidth() == 0 || getHeight() == 0) {
			return -1;
		}
		if (y >= getHeight() * FINGER_AREA_HEIGHT) {
			return FINGER_AREA_NAMES.length;
		}
		int area = (int) (x * FINGER_AREA_NAMES.length / getWidth());
		return Math.max(0, Math.min(area, FINGER_AREA_NAMES.length - 1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int area = getAreaAt(event.getX(), event.getY());
			if (area >= 0) {
				for (OnImageMapClickedHandler handler : mHandlers) {
					handler.onImageMapClicked(area);
				}
			}
			performClick();
		}
		return true;
	}
}
