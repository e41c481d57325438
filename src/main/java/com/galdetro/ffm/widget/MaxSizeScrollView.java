package com.galdetro.ffm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.galdetro.ffm.R;

/**
 * ScrollView whose size is capped by the maxHeight and maxWidth attributes, where 0 means no cap.
 */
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
            // Indexes 0 and 1 follow the attribute order in the MaxSizeScrollView styleable. A
            // missing attribute yields 0.
            maxHeight = typedArray.getDimensionPixelSize(0, 0);
            maxWidth = typedArray.getDimensionPixelSize(1, 0);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cap replaces the parent's spec rather than combining with it. With a 300 px cap and
        // a parent offering 200, up to 300 is allowed.
        if (maxHeight > 0) heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        if (maxWidth > 0) widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
