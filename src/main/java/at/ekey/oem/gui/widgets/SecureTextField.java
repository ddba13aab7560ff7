/*
 * Masked numeric code input that inflates widget_securetextfield into this layout and wraps its
 * EditText. After each text change, a PinEditKeyListener compares the character count with
 * mMinLength. It stores the result in mEnoughCode and reports it to an optional
 * OnEnoughCodenumbersListener. The length and the minimum both start at 6, and setLength can cap
 * input with a length filter. The check methods read the current text length directly rather than
 * the stored flag.
 */
package at.ekey.oem.gui.widgets;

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

import at.ekey.oem.R;

public class SecureTextField extends LinearLayout {

    private EditText mEditText;
    private int mLength;
    private int mMinLength;
    private int mRecommendedLength;
    /**
     * The view this field inflated into itself.
     */
    public View dialogView;
    OnEnoughCodenumbersListener mOnEnoughCodenumbersListener = null;
    private boolean mEnoughCode;

    public boolean isEnoughCode() {
        return mEnoughCode;
    }

    public SecureTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout to this LinearLayout, so dialogView
        // refers to the field itself, not to a separate child.
        dialogView = inflater.inflate(R.layout.widget_securetextfield, this);

        mLength = DEFAULT_LENGTH;
        mMinLength = DEFAULT_LENGTH;

        PinEditKeyListener myKeyListener = new PinEditKeyListener();

        mEditText = (EditText) dialogView.findViewById(R.id.widget_securetextfield_editPin1);
        // The number class with the password variation gives a digit keyboard and masks what is
        // typed.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mEditText.setOnKeyListener(myKeyListener);
        mEditText.addTextChangedListener(myKeyListener);
        mEditText.setFocusable(true);
        mEditText.requestFocus();
    }

    private static final int DEFAULT_LENGTH = 6;

    public int getLength() {
        return mLength;
    }

    /**
     * The filter is only replaced for lengths 1 to 6. Any other value is still stored and returned
     * by getLength, but the earlier filter, or no filter, stays in effect. Example: setLength(4)
     * limits input to 4 digits, and a later setLength(8) leaves that 4-digit limit in place.
     */
    public void setLength(int length) {
        mLength = length;
        if (mLength < 7 && mLength > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(length);
            mEditText.setFilters(FilterArray);
        }
    }

    public View getView() {
        return dialogView;
    }

    public int getMinLength() {
        return mMinLength;
    }

    public void setMinLength(int minLength) {
        mMinLength = minLength;
        if (minLength > 2) {
            mRecommendedLength = 6;
        } else {
            mRecommendedLength = 2;
        }
    }

    private class PinEditKeyListener implements View.OnKeyListener, TextWatcher {

        boolean mIsDetected = false;

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events matter here. Returning false in every case lets the EditText
            // handle the key as usual.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return false;
            }

            // Remember a key-down event on the back button

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mIsDetected = true;
            }

            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The mEnoughCode flag is updated on every change; the listener, if set, is told.
            if (getAmountOfCodeNumbers() >= mMinLength) {
                mEnoughCode = true;
                if (mOnEnoughCodenumbersListener != null) {
                    mOnEnoughCodenumbersListener.onEnoughCodeChecked();
                }
            } else {
                mEnoughCode = false;
                if (mOnEnoughCodenumbersListener != null) {
                    mOnEnoughCodenumbersListener.onNotEnoughCode();

                }
            }
        }

    }

    /**
     * Same test as afterTextChanged, but computed from the current text, so it gives the right
     * answer even before any change has been seen.
     */
    public boolean checkCode() {

        if (getAmountOfCodeNumbers() >= getMinLength()) {
            return true;
        }
        return false;
    }

    public void setOnEnoughCodeListener(OnEnoughCodenumbersListener listener) {
        mOnEnoughCodenumbersListener = listener;
    }

    public String getSecureCode() {
        return mEditText.getText().toString();
    }

    public void clear() {
        mEditText.getText().clear();
    }

    public int getAmountOfCodeNumbers() {
        return mEditText.getText().length();
    }

    public interface OnEnoughCodenumbersListener {
        void onEnoughCodeChecked();

        void onNotEnoughCode();

    }

    /**
     * Unlike checkCode, this never accepts an empty field. That only matters when the minimum is 0
     * or less: with minimum 0, empty text passes checkCode but fails here.
     */
    public boolean isValid() {
        return getAmountOfCodeNumbers() != 0 && getAmountOfCodeNumbers() >= getMinLength();
    }

    /**
     * Accepts an empty field or one that reaches the minimum; with the default 6, lengths 1 to 5
     * fail.
     */
    public boolean isEmptyOrEnough() {
        return getAmountOfCodeNumbers() == 0 || getAmountOfCodeNumbers() >= mMinLength;
    }

}
