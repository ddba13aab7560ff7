/*
 * Spinner adapter that shows one of four fixed images per row. getItem picks each image by
 * position and ignores the list passed to the constructor. getView builds a fresh full-size,
 * centred image for the closed spinner, while getDropDownView reuses a recycled ImageView and pads
 * new ones vertically.
 */
package at.ekey.oem.gui.screens;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import at.ekey.oem.R;
import at.ekey.oem.util.Util;

import java.util.ArrayList;

class ImageSpinner extends ArrayAdapter<Drawable> {

	Context mContext;

	public ImageSpinner(Context context, int layoutResourceId,
			ArrayList<Drawable> array) {
		super(context, layoutResourceId, array);
		mContext = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ImageView img = null;
		// A recycled view that is not an ImageView leaves img null, and null is returned.
		if (convertView == null) {
			img = new ImageView(mContext);
			img.setPadding(0, Util.DPI2PX(10), 0, Util.DPI2PX(10));
		} else if (convertView instanceof ImageView) {
			img = (ImageView) convertView;
		}
		
		if(img != null){
			img.setImageDrawable(getItem(position));
		}

		return img;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is made on every call; convertView is not reused here.
		ImageView img = new ImageView(mContext);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		img.setImageDrawable(getItem(position));
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return img;
	}

	@Override
	public Drawable getItem(int position) {
		Drawable img;
		// Positions 0 to 2 map to img_door, img_gate and img_alarm; 3 and any other value, for
		// example 7, fall through to img_unused.
		switch (position) {
		case 0:
			img = mContext.getResources().getDrawable(R.drawable.img_door);
			break;
		case 1:
			img = mContext.getResources().getDrawable(R.drawable.img_gate);
			break;
		case 2:
			img = mContext.getResources().getDrawable(R.drawable.img_alarm);
			break;
		case 3:
		default:
			img = mContext.getResources().getDrawable(R.drawable.img_unused);
			break;
		}

		return img;
	}

	@Override
	public int getCount() {
		// Fixed at 4 to match the cases in getItem, whatever the size of the constructor's list.
		return 4;
	}
}
