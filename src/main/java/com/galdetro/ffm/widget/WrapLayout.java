/*
 * Lays out its visible children as equal-width cells that wrap into rows of two or three, with
 * dividers between cells and before and between rows. The grid is recomputed on every measure pass
 * from how many children are not GONE.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;
import com.galdetro.ffm.R;

public class WrapLayout extends FlexboxLayout {
    public WrapLayout(Context context) {
        this(context, null);
    }

    public WrapLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrapLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShowDividerVertical(SHOW_DIVIDER_MIDDLE);
        setShowDividerHorizontal(SHOW_DIVIDER_BEGINNING | SHOW_DIVIDER_MIDDLE);
        // These values select wrapping (1), with lines and items packed from the start (0).
        setFlexWrap(1);
        setAlignContent(0);
        setJustifyContent(0);
        setDividerDrawable(getContext().getResources().getDrawable(R.drawable.divider_wrap));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every pass resets each visible child to zero width with grow 1, so the cells in a line
        // split the width equally. GONE children are neither changed nor counted.
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                LayoutParams p = (LayoutParams) view.getLayoutParams();
                p.width = 0;
                p.setFlexGrow(1f);
                total++;
            }
        }
        // two per line for an even count up to 4, otherwise three per line
        boolean even = total % 2 == 0;
        // For example, 4 visible children make two rows of two, 5 make rows of three and two, and
        // 6 make two rows of three.
        if (total > 5)
            even = false;
        int pos = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                LayoutParams p = (LayoutParams) view.getLayoutParams();
                // pos counts only visible children, so hidden ones do not shift the grid. A new
                // line starts at every second or third cell.
                p.setWrapBefore(pos % (even ? 2 : 3) == 0);
                pos++;
            }
        }
        // The flex params must be set before the parent measures.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
