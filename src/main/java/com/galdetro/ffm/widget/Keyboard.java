/*
 * Provides a numeric keypad view with digit keys and back, enter, dot, scan and select keys,
 * inflated from a layout and bound with ButterKnife. Every press goes to the single
 * OnKeyboardListener together with the current precision. The setters change which keys are shown,
 * enabled or tinted.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.gridlayout.widget.GridLayout;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.galdetro.ffm.R;

import java.util.List;

public class Keyboard extends FrameLayout {

    private OnKeyboardListener mOnKeyboardListener;
    private int precision = 0;

    @BindViews({
            R.id.key1, R.id.key2, R.id.key3,
            R.id.key4, R.id.key5, R.id.key6,
            R.id.key7, R.id.key8, R.id.key9,
            R.id.key0, R.id.keyBack, R.id.keyEnter,
            R.id.keyDot, R.id.keyScan, R.id.keySelect
    })
    List<View> keys;

    @BindView(R.id.keyEnter) AppCompatImageButton keyEnter;
    @BindView(R.id.keyDot) View keyDot;
    @BindView(R.id.keyScan) AppCompatImageButton keyScan;

    public Keyboard(Context context) {
        this(context, null);
    }

    public Keyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.keyboard, this);
        ButterKnife.bind(this, this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square view: the larger spec is used for both dimensions
        super.onMeasure(
                Math.max(widthMeasureSpec, heightMeasureSpec),
                Math.max(widthMeasureSpec, heightMeasureSpec)
        );
    }

    @OnClick({
            R.id.key1, R.id.key2, R.id.key3,
            R.id.key4, R.id.key5, R.id.key6,
            R.id.key7, R.id.key8, R.id.key9,
            R.id.key0, R.id.keyBack, R.id.keyEnter,
            R.id.keyDot, R.id.keyScan, R.id.keySelect
    })
    protected void keyPress(View v) {
        // Special keys report their view id. Digit keys report the digit parsed from their label,
        // so each digit button's text must be a plain integer. A listener must be set first, as it
        // is called without a null check.
        if (v.getId() == R.id.keyBack ||
            v.getId() == R.id.keyEnter ||
            v.getId() == R.id.keyDot ||
            v.getId() == R.id.keyScan ||
            v.getId() == R.id.keySelect) {
                mOnKeyboardListener.onKeyClick(v.getId(), precision);
        } else {
            mOnKeyboardListener.onKeyClick(
                    Integer.parseInt(((Button)v).getText().toString()),
                    precision
            );
        }
    }

    public void setOnKeyboardListener(OnKeyboardListener l) {
        mOnKeyboardListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables every bound key in one pass.
        ViewCollections.set(keys, (view, value, index) -> {
            view.setEnabled(value);
        }, enabled);
    }

    public void setButtonEnabled(int id, boolean enabled) {
        findViewById(id).setEnabled(enabled);
    }

    /**
     * The select key takes the place of key 5: showing one hides the other.
     */
    public void setSelectVisible(boolean enabled) {
        findViewById(R.id.keySelect).setVisibility(enabled ? VISIBLE : GONE);
        findViewById(R.id.key5).setVisibility(enabled ? GONE : VISIBLE);
    }

    /**
     * The value is passed as the dot argument with every key press. The dot key shows only when
     * the value is above 0, and INVISIBLE keeps its grid slot.
     */
    public void setDotEnabled(int value) {
        precision = value;
        keyDot.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
    }

    public void setScanVisible(boolean visible) {
        // Enter starts at row 1 and spans 2 rows while scan is shown, 3 when it is hidden, so it
        // fills the space scan frees.
        GridLayout.LayoutParams params = (GridLayout.LayoutParams)keyEnter.getLayoutParams();
        params.rowSpec = GridLayout.spec(1, visible ? 2 : 3, GridLayout.FILL, 0.25f);
        keyEnter.setLayoutParams(params);
        keyScan.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setColorScheme(int color1, int color2, int color3) {
        // States match in order, with pressed to color1, enabled to color2 and disabled to color3.
        // The first match wins, so a pressed key shows color1.
        int colors[][] = new int[][] {
                { android.R.attr.state_pressed },
                { android.R.attr.state_enabled },
                { -android.R.attr.state_enabled }
        };

        // The disabled tint lightens color3 by 15 per channel, capped at 255 and made opaque; for
        // example (250, 100, 0) becomes (255, 115, 15).
        int states[] = new int[] {
                color1,
                color2,
                Color.rgb(
                        Math.min(255, Color.red(color3) + 15),
                        Math.min(255, Color.green(color3) + 15),
                        Math.min(255, Color.blue(color3) + 15)
                )
        };

        // Only AppCompat buttons and image buttons receive the tint; other bound views are
        // skipped.
        ViewCollections.set(keys, (view, value, index) -> {
            if (view instanceof AppCompatButton)
                ((AppCompatButton)view).setSupportBackgroundTintList(value);
            else if (view instanceof AppCompatImageButton)
                ((AppCompatImageButton)view).setSupportBackgroundTintList(value);
        }, new ColorStateList(colors, states));
    }

    public interface OnKeyboardListener {
        void onKeyClick(int id, int dot);
    }
}
