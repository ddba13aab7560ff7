/*
 * A list row view holding a title, a text, an image given as a resource id or a bitmap, an
 * optional divider and an optional bin button. The constructors and setters only store values in
 * fields, so nothing appears until inflate() is called. That call adds the cell_common layout once
 * and copies the fields into its views, so it must follow any change that should be shown.
 * inflateEmptyCell instead adds the separate cell_empty layout with none of these values.
 */
package at.ekey.oem.gui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.ekey.oem.R;

@SuppressWarnings("deprecation")
public class CommonListCell extends RelativeLayout
{
	/**
	 * Keeps inflate from adding the cell_common layout a second time when it is called again.
	 */
	private boolean		inflated		= false;

	private String		title			= "";
	private String		text			= "";
	private Bitmap		bmp				= null;
	/**
	 * -1 means no image resource; inflate then falls back to bmp.
	 */
	private int			resId			= -1;

	/**
	 * Bin button visibility follows the listener: VISIBLE with one and GONE without, both in the
	 * constructors and in setBinButtonListener.
	 */
	private int			binVisible		= View.GONE;
	private OnClickListener	binButtonListener	= null;
	
	private int			dividerVisible	= View.GONE;

	public CommonListCell(Context context)
	{
		super(context);
	}

	public CommonListCell(Context context, int resId, String title, String text, boolean showDivider,
			OnClickListener binButtonListener)
	{
		super(context);

		this.resId = resId;
		this.title = title;
		this.text = text;

		dividerVisible = showDivider ? View.VISIBLE : View.GONE;

		if (binButtonListener != null)
		{
			binVisible = View.VISIBLE;
			this.binButtonListener = binButtonListener;
		}
		else
		{
			binVisible = View.GONE;
		}
	}

	public CommonListCell(Context context, Bitmap bmp, String title, String text, boolean showDivider,
			OnClickListener binButtonListener)
	{
		super(context);

		this.bmp = bmp;
		this.title = title;
		this.text = text;

		dividerVisible = showDivider ? View.VISIBLE : View.GONE;

		if (binButtonListener != null)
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

	public int getResId()
	{
		return resId;
	}

	public void setResId(int resId)
	{
		this.resId = resId;
	}
	
	public void setBinButtonListener(OnClickListener binButtonListener)
	{
		this.binButtonListener = binButtonListener;
		
		if (binButtonListener != null)
			binVisible = View.VISIBLE;
		else
			binVisible = View.GONE;
	}

	public Bitmap getBmp()
	{
		return bmp;
	}

	public void setBmp(Bitmap bmp)
	{
		this.bmp = bmp;
	}

	public void setCustomDividerVisible(boolean visible)
	{
		dividerVisible = visible ? View.VISIBLE : View.GONE;
	}
	
	/**
	 * Values set after this call are not reflected, since the views are only written here; calling
	 * it again writes them into the layout inflated the first time.
	 */
	public void inflate()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		if (!inflated)
		{
			inflater.inflate(R.layout.cell_common, this, true);
			inflated = true;
		}
	
		TextView titleView = (TextView) findViewById(R.id.cell_common_txt_title);
		titleView.setText(title);
	
		TextView textView = (TextView) findViewById(R.id.cell_common_txt_text);
		textView.setText(text);
		
		RelativeLayout customDivider = (RelativeLayout) findViewById(R.id.cell_common_divider);
		customDivider.setVisibility(dividerVisible);
	
		ImageView imageView = (ImageView) findViewById(R.id.cell_common_img);
		// A resource id takes precedence over a bitmap; if neither is set, the image view keeps
		// whatever the layout gives it.
		if (resId != -1)
		{
			imageView.setImageResource(resId);
		}
		else
		{
			if (bmp != null)
				imageView.setImageBitmap(bmp);
		}
		
		ImageView binView = (ImageView) findViewById(R.id.cell_common_access_delete);
		binView.setVisibility(binVisible);
		// The listener is attached only when present; with null the button is GONE, so no click
		// reaches it.
		if (binButtonListener != null)
			binView.setOnClickListener(binButtonListener);
	}

	public void inflateEmptyCell()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated flag is neither read nor set here, and no stored field is written into this
		// layout.
		inflater.inflate(R.layout.cell_empty, this, true);
	}
}
