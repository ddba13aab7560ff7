package at.ekey.oem.gui.widgets;

import android.graphics.Bitmap;

/**
 * A contact's name and photo, as the contact-photo chooser lists them.
 */
public class ContactInfo {
	private String name;
	private Bitmap img;

	public ContactInfo(String name, Bitmap img) {
		this.name = name;
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public Bitmap getImg() {
		return img;
	}
}
