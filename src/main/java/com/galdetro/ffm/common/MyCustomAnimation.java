/*
 * Animates a view's height between zero and a target to expand or collapse it, writing into the
 * view's own LayoutParams on each frame and requesting a new layout. The constructor already sets
 * the starting height and makes the view visible.
 */
package com.galdetro.ffm.common;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MyCustomAnimation extends Animation {
    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;

    private int mType;

    private View mView;
    private ViewGroup.LayoutParams mLayoutParams;

    private int mScreenSize;

    private int mEndHeight;

    public MyCustomAnimation(View view, int duration, int type, int endHeight) {
        mEndHeight = endHeight;

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Frames move between zero and the smaller of endHeight and the display's longer side. For
        // example, on a 1080x1920 display with endHeight 400, an expand at half time gives 200.
        // With endHeight 3000, the view grows only to 1920 and jumps to 3000 on the last frame.
        mScreenSize = Math.max(dm.widthPixels, dm.heightPixels);
        if (mEndHeight < mScreenSize)
            mScreenSize = mEndHeight;

        setDuration(duration);
        mView = view;
        mLayoutParams = view.getLayoutParams();

        this.mType = type;
        if (type == EXPAND) {
            mLayoutParams.height = 0;
        } else {
            mLayoutParams.height = endHeight;
        }

        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation (float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if(interpolatedTime < 1.0f) {
            if (mType == EXPAND)
                mLayoutParams.height = (int) (mScreenSize * interpolatedTime);
            else
                mLayoutParams.height = (int) (mScreenSize * (1.0f - interpolatedTime));
            mView.requestLayout();
        }
        else {
            // A collapse ends by hiding the view with GONE rather than by setting its height to
            // zero.
            if (mType==EXPAND) {
                mLayoutParams.height = mEndHeight;
                mView.requestLayout();
            }
            else
                mView.setVisibility(View.GONE);
        }
    }
}
