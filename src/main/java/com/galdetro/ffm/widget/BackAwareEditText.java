/*
 * Reports to a listener when the Back key is released while this field has focus, before the input
 * method handles the key, so a screen can react when the user closes the keyboard with Back.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class BackAwareEditText extends AppCompatEditText {

    private BackPressedListener mOnImeBack;

    public BackAwareEditText(Context context) {
        super(context);
    }

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is reported, so one press calls the listener once. The event still goes
        // to super, so the keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(mOnImeBack != null) mOnImeBack.onImeBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setBackPressedListener(BackPressedListener l) {
        this.mOnImeBack = l;
    }

    public interface BackPressedListener {
        void onImeBack(BackAwareEditText editText);
    }

}
