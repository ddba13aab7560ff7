/*
 * List row view that keeps its title, text, image and divider and delete state in fields, and
 * copies them into the cell_common layout only when inflate is called. Setters change only the
 * fields, so a change appears after the next inflate. The layout is inflated once, and later calls
 * just refresh its views. An image resource id takes priority over a bitmap, and the delete icon
 * is shown only when a listener is given.
 */
package at.oem.ekey.gui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.oem.ekey.R;

/**
 * use {@link #inflate()} to inflate the layout with the
 * values given in the constructor
 *
 */
public class CommonListCell extends RelativeLayout
{
	/**
	 * Set by inflate(), so calling inflate() again only copies the stored values into the layout.
	 */
	private boolean inflated = false;
	private String title = "";
	private String text = "";
	private Bitmap bmp = null;
	/**
	 * -1 marks that no resource id is set, so inflate falls back to the bitmap.
	 */
	private int resId = -1;
	/**
	 * Visibility constants are stored instead of booleans so inflate can pass them straight to
	 * setVisibility.
	 */
	private int dividerVisible = View.GONE;
	private int binVisible = View.GONE;
	private OnClickListener binButtonListener = null;

	public CommonListCell(Context context)
	{
	    super(context);
    }

	/**
	 * Resource-id variant; a null listener leaves the delete icon GONE and the listener field
	 * null.
	 */
	public CommonListCell(Context context, int resId, String title, String text, boolean dividerVisible, OnClickListener binButtonListener)
	{
	    super(context);
	    this.resId = resId;
	    this.title = title;
	    this.text = text;
	    if(dividerVisible)
	    {
	    	this.dividerVisible = View.VISIBLE;
	    }
	    else
	    {
	    	this.dividerVisible = View.GONE;
	    }
	    if(binButtonListener!=null)
	    {
	    	binVisible = View.VISIBLE;
	    	this.binButtonListener = binButtonListener;
	    }
	    else
	    {
	    	binVisible = View.GONE;
	    }
    }
	
	/**
	 * Bitmap variant; resId stays -1, so inflate shows this bitmap.
	 */
	public CommonListCell(Context context, Bitmap bmp, String title, String text, boolean dividerVisible, OnClickListener binButtonListener)
	{
	    super(context);
	    this.bmp = bmp;
	    this.title = title;
	    this.text = text;
	    if(dividerVisible)
	    {
	    	this.dividerVisible = View.VISIBLE;
	    }
	    else
	    {
	    	this.dividerVisible = View.GONE;
	    }
	    if(binButtonListener!=null)
	    {
	    	binVisible = View.VISIBLE;
	    	this.binButtonListener = binButtonListener;
	    }
	    else
	    {
	    	binVisible = View.GONE;
	    }
    }

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
	
	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	/**
	 * Also updates the delete icon's visibility state, which reaches the screen only on the next
	 * inflate.
	 */
	public void setBinButtonListener(OnClickListener binButtonListener)
	{
		this.binButtonListener = binButtonListener;
		if(binButtonListener!=null)
	    {
	    	binVisible = View.VISIBLE;
	    }
	    else
	    {
	    	binVisible = View.GONE;
	    }
	}

	public Bitmap getBmp()
	{
		return bmp;
	}

	public void setBmp(Bitmap bmp)
	{
		// resId is not cleared here, so a bitmap set this way is not shown while resId is anything
		// other than -1.
		this.bmp = bmp;
	}
	
	public void setCustomDividerVisible(boolean visible)
	{
		if(visible)
		{
			this.dividerVisible = View.VISIBLE;
		}
		else
		{
			this.dividerVisible = View.GONE;
		}
	}


	public void inflate()
    {
	    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating only on the first call keeps a second copy of the layout from being added
		// under this view.
		if(!inflated)
		{
			vi.inflate(R.layout.cell_common, this, true);
			inflated = true;
		}
		((TextView) findViewById(R.id.cell_common_txt_title)).setText(title);
		((TextView) findViewById(R.id.cell_common_txt_text)).setText(text);
		((RelativeLayout) findViewById(R.id.cell_common_divider)).setVisibility(dividerVisible);
		ImageView iv = ((ImageView) findViewById(R.id.cell_common_img));
		
		// With both set, the resource id wins; with neither, the image view keeps whatever it
		// showed before.
		if(resId!=-1)
		{
			iv.setImageResource(resId);
		}
		else if(bmp!=null)
		{
			iv.setImageBitmap(bmp);
		}
		
		ImageView deleteButton = (ImageView) findViewById(R.id.cell_common_access_delete);
		deleteButton.setVisibility(binVisible);
		// A listener is attached only when one is present; without one, binVisible keeps the icon
		// GONE.
		if(binButtonListener!=null)
		{
			deleteButton.setOnClickListener(binButtonListener);
		}
    }
	
	/**
	 * Adds the cell_empty layout instead and does not set inflated, so it runs apart from inflate.
	 */
	public void inflateEmptyCell()
	{
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.cell_empty, this, true);
	}
}
