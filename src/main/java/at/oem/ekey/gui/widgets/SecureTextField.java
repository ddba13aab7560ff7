/*
 * Numeric PIN entry widget that wraps a single EditText inflated from a layout. After each edit, a
 * shared key and text listener compares the typed length with the minimum length and tells an
 * optional listener whether enough digits are present. The field's length limits its input only
 * through setLength, and the digits are read back as a string with getSecureCode.
 */
package at.oem.ekey.gui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import at.oem.ekey.R;

public class SecureTextField extends LinearLayout {
	private int mLength;
	private int mMinLength;
	private int mRecommendedLength;
	OnEnoughCodenumbersListener mOnEnoughCodenumbersListener = null;
	private EditText mEditText;
	private boolean mEnoughCode;

	public boolean isEnoughCode() {
		return mEnoughCode;
	}

	/**
	 * Serves as both the key listener and the text watcher of the EditText, so a single instance
	 * sees every keystroke and every text change.
	 */
	private class PinEditKeyListener implements OnKeyListener, TextWatcher {
		boolean mIsDetected = false;

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Key-up events and the back key are all passed on (false), so the EditText still
			// handles them. The back key only sets mIsDetected.
			if (event.getAction() == KeyEvent.ACTION_UP)
				return false;

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mIsDetected = true;
				return false;
			}
			return false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// mEnoughCode is updated only when a listener is set, so without a listener
			// isEnoughCode keeps its last value. Example: with mMinLength 6, typing the sixth
			// digit calls onEnoughCodeChecked, and deleting one digit calls onNotEnoughCode.
			if (getAmountOfCodeNumbers() >= mMinLength) {
				if (mOnEnoughCodenumbersListener != null) {
					mOnEnoughCodenumbersListener.onEnoughCodeChecked();
					mEnoughCode=true;
				}
			} else {
				if (mOnEnoughCodenumbersListener != null)
				{
					mOnEnoughCodenumbersListener.onNotEnoughCode();
					mEnoughCode=false;
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	public SecureTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.widget_securetextfield, this);
		
		// Both lengths default to 6 until setLength or setMinLength change them.
		mLength = 6;
		mMinLength = 6;

		PinEditKeyListener oKeyListener = new PinEditKeyListener();

		mEditText = (EditText) view
				.findViewById(R.id.widget_securetextfield_editPin1);
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					// The numeric password input type is set each time the field gains focus, not
					// when it is built.
					mEditText.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_TEXT_VARIATION_NORMAL
							| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				}
				;
			}

		});
		mEditText.setOnKeyListener(oKeyListener);
		mEditText.addTextChangedListener(oKeyListener);

	}

	public int getLength() {
		return mLength;
	}

	public void setLength(int value) {
		mLength = value;

		// The input filter changes only for values 1 to 6. Any other value is stored, but the
		// previous filter stays in place; for example, setLength(8) keeps the 6-character limit.
		if ((mLength < 7) && (mLength > 0)) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(value);
			mEditText.setFilters(FilterArray);
		}
	}

	public int getMinLength() {
		return mMinLength;
	}

	public void setMinLength(int value) {
		mMinLength = value;

		// A minimum above 2 gives a recommended length of 6, and any other minimum gives 2.
		if (value > 2) {
			mRecommendedLength = 6;
		} else {
			mRecommendedLength = 2;
		}
	}
	
	public boolean checkCode()
	{
		return (getAmountOfCodeNumbers()>=getMinLength());
	}

	public void setOnEnoughCodeListener(OnEnoughCodenumbersListener listener) {
		mOnEnoughCodenumbersListener = listener;
	}

	public String getSecureCode()
	{
		return (mEditText.getText().toString());
	}
	
	public void clear()
	{
		mEditText.getText().clear();
	}
	
	public int getAmountOfCodeNumbers() {
		return mEditText.getText().length();
	}
	
	public boolean isValid()
	{
		// Differs from checkCode only for an empty field: with a minimum of 0, checkCode returns
		// true but isValid returns false.
		if ((getAmountOfCodeNumbers()!=0)&&(getAmountOfCodeNumbers()>=getMinLength()))
		{
			return true;
		}else
		{
			return false;
		}
	}

	public static interface OnEnoughCodenumbersListener {
		public void onEnoughCodeChecked();
		public void onNotEnoughCode();
	}
}
