/*
 * Spinner adapter whose closed view always shows the user's picture and whose drop-down offers
 * three fixed photo actions below an empty first row. The count and texts come from the overrides
 * below rather than from stored items, and setUserImg swaps the picture shown.
 */
package at.oem.ekey.gui.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import at.oem.ekey.R;

/**
 * Combined adapter for item selection
 * 
 */
class UserImgAdapter extends ArrayAdapter<String>{
	Context mContext;
	Bitmap mUserImg = null;

	public UserImgAdapter(Context context, int resource) {
		super(context, resource);
		mContext = context;
	}
	
	public void setUserImg(Bitmap bitmap){
		// A null bitmap is ignored, so once a picture is set it stays until another bitmap
		// replaces it.
		if(bitmap == null)
			return;
		mUserImg = bitmap;
		notifyDataSetChanged();
	}
	public Bitmap getUserImg(){
		return mUserImg;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Position 0 is drawn as an empty view, so the default slot shows no text in the list.
		if(position ==0)
			return new View(mContext);
		
	    CheckedTextView item = new CheckedTextView(mContext);
	    item.setPadding(20, 20, 20, 20);
	    item.setText(getItem(position));
	    return item;
	}
	
	@Override
	public String getItem(int position) {
		String ret = "";
		switch (position) {
		case 1:
			ret = mContext.getString(R.string.user_details_photo_create);
			break;
		case 2:
			ret = mContext.getString(R.string.user_details_photo_gallery);
			break;
		case 3:
			ret = mContext.getString(R.string.user_details_photo_contacts);
			break;
		}
		// Position 0, or any position above 3, yields an empty string.
		return ret;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		//show picture element in the spinner itself
		ImageView img = new ImageView(mContext);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The default drawable is set first and replaced only when a bitmap exists, whatever the
		// position.
		img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_user));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(mUserImg != null)
			img.setImageBitmap(mUserImg);
		return img;
	}

	@Override
	public int getCount() {
		// One blank slot plus the three actions from getItem.
		return 4;
	}
}
