/*
 * Edit text that records whether its input is arriving through the soft keyboard. Each input
 * connection handed to the keyboard is wrapped, and the wrapper's text commit, composing and key
 * event overrides update a public flag before forwarding the call. Other code reads that flag to
 * tell keyboard typing apart from other changes to the text.
 */
package com.norbelor.second.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class TrackInputTypeEditText extends EditText {

    /**
     * Starts false and is set only by the wrapper below; within this class it goes back to false
     * only on DEL in an empty field.
     */
    public boolean isEnteringTextWithSoftKeyboard = false;

    public TrackInputTypeEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public TrackInputTypeEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle keeps the default EditText look when the view is inflated from
        // layout XML.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Every connection the keyboard receives is wrapped, so its calls pass through the
        // overrides below; mutable true lets the wrapper's target be replaced later.
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        return new EditTextInputConnection(ic, true);
    }

    private class EditTextInputConnection extends InputConnectionWrapper
    {

        public EditTextInputConnection(InputConnection target, boolean mutable)
        {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition)
        {

            // Prints each committed text and cursor position to standard output, then flags soft
            // keyboard input.
            System.out.println("Robin commitText===" + text + "=====" + newCursorPosition);
            isEnteringTextWithSoftKeyboard = true;
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition)
        {

            isEnteringTextWithSoftKeyboard = true;
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            // Text length is read before the event is forwarded, so it reflects the field before
            // this key applies; on an empty field, any key other than DEL leaves the flag
            // unchanged.
            if(event.getKeyCode() == KeyEvent.KEYCODE_DEL && getText().length() == 0)
            {
                // DEL on an empty field is not counted as soft keyboard input
                isEnteringTextWithSoftKeyboard = false;
            } else if (getText().length() > 0) {
                isEnteringTextWithSoftKeyboard = true;
            }
            return super.sendKeyEvent(event);
        }
    }
}
