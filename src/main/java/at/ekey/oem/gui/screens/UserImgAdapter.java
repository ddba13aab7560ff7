/*
 * Feeds a spinner whose closed view shows the user's picture, or the img_user placeholder until a
 * bitmap is set. Its drop-down offers three photo choices at positions 1 to 3 and renders position
 * 0 as an empty view. The count and the item texts are fixed in code, so the ArrayAdapter's own
 * item storage is not used.
 */
package at.ekey.oem.gui.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import at.ekey.oem.R;

class UserImgAdapter extends ArrayAdapter<String> {
	
	Bitmap mUserImg = null;
	Context mContext = null;
	
	public UserImgAdapter(Context c, int textViewResourceId) {
		super(c, textViewResourceId);
		mContext = c;
	}
	
	public void setUserImg(Bitmap img){
		// A null bitmap is ignored, so the picture cannot be cleared back to the placeholder.
		if(img == null) 
			return;
		mUserImg = img;
		notifyDataSetChanged();
	}
	
	public Bitmap getUserImg(){
		return mUserImg;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// position 0 is the image itself and is hidden in the drop-down
		if(position ==0) return new View(mContext);
		CheckedTextView item = new CheckedTextView(mContext);
		item.setPadding(20, 20, 20, 20);
		item.setText(this.getItem(position));
		return item;
	}

	@Override
	public String getItem(int position) {
		switch(position){
		case 1: return mContext.getString(R.string.user_details_photo_create);
		case 2: return mContext.getString(R.string.user_details_photo_gallery);
		case 3: return mContext.getString(R.string.user_details_photo_contacts);
		case 0: default: return "";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    	  // A new view is built on each call; convertView is not reused.
	    	  ImageView imageView = new ImageView(mContext);
	          imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	          imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.img_user));
	          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	          if(mUserImg!=null)
	        	  imageView.setImageBitmap(mUserImg);

		return imageView;
	}

	@Override
	public int getCount() {
		// Four entries: the hidden picture slot plus three photo choices.
		return 4;
	}

}
