/*
 * A ViewPager whose touch interception returns false instead of letting any exception from the
 * base class escape. Its setOnClickListener only stores the listener, which then runs solely when
 * callOnClick(View) is invoked.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores exceptions thrown while intercepting touch events
 * and keeps its click listener for manual invocation.
 */
public class HackyViewPager extends ViewPager {
    private OnClickListener click;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener click) {
        // Not passed to super, so the pager itself never fires this listener.
        this.click = click;
    }

    public void callOnClick(View view) {
        // A listener must be set first, since click is used without a null check.
        click.onClick(view);
    }
}
