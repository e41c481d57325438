/*
 * A ScrollView whose height and width can be capped by layout attributes. init reads the caps
 * once, and onMeasure rewrites the parent's measure specs through capSpec before the normal
 * ScrollView measuring.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.galdetro.ffm.R;

public class MaxSizeScrollView extends ScrollView {
    private int maxHeight;
    private int maxWidth;

    public MaxSizeScrollView(Context context) {
        this(context, null);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxSizeScrollView);

        try {
            // Index 0 is the height cap and index 1 the width cap; a missing attribute gives 0,
            // which onMeasure treats as no cap.
            maxHeight = typedArray.getDimensionPixelSize(0, 0);
            maxWidth = typedArray.getDimensionPixelSize(1, 0);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cap combines with the parent's spec, and the smaller of the two applies. With a 300 px
        // cap and a parent offering 200, up to 200 is allowed.
        if (maxHeight > 0) heightMeasureSpec = capSpec(heightMeasureSpec, maxHeight);
        if (maxWidth > 0) widthMeasureSpec = capSpec(widthMeasureSpec, maxWidth);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static int capSpec(int measureSpec, int max) {
        // An UNSPECIFIED spec carries no usable size, so the cap applies alone. The result is
        // always AT_MOST, so a parent asking EXACTLY 500 with a 300 cap yields up to 300, and the
        // view may end smaller than the parent asked.
        if (MeasureSpec.getMode(measureSpec) != MeasureSpec.UNSPECIFIED) {
            max = Math.min(max, MeasureSpec.getSize(measureSpec));
        }
        return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
    }
}
