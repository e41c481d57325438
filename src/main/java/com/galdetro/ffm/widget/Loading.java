/*
 * Shows a loading indicator: a white wave spinner 76 dp square centered in this layout, with a
 * bold white text label centered beneath it. setColor recolors both parts, and setVisibility keeps
 * the spinner in step with the layout. crossfade fades another view in while fading this one out
 * and then hiding it.
 */
package com.galdetro.ffm.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.Wave;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;

public class Loading extends RelativeLayout {
    private TextView textView;
    private SpinKitView spinKitView;

    public Loading(Context context) {
        this(context, null);
    }

    public Loading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Loading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int size = Utils.dpToPx(76);

        // The spinner is given an id because the label is placed BELOW the spinner by that id.
        spinKitView = new SpinKitView(getContext());
        //noinspection ResourceType
        spinKitView.setId(R.id.SpinKit);
        LayoutParams spinKitViewLayoutParams = new LayoutParams(size, size);
        spinKitViewLayoutParams.addRule(CENTER_IN_PARENT);
        spinKitView.setLayoutParams(spinKitViewLayoutParams);

        Sprite wave = new Wave();
        wave.setColor(Color.WHITE);
        spinKitView.setIndeterminateDrawable(wave);
        addView(spinKitView);

        textView = new TextView(getContext());
        LayoutParams textViewLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.SpinKit);
        textView.setLayoutParams(textViewLayoutParams);
        textView.setText(R.string.MTK_Loading);
        TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Medium);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        addView(textView);
    }

    /**
     * Replaces the white of both the wave and the label with the given color int.
     */
    public void setColor(int color) {
        spinKitView.setColor(color);
        textView.setTextColor(color);
    }

    @Override
    public void setVisibility(int visibility) {
        // The spinner receives the same visibility as the whole layout, so hiding the layout also
        // hides the spinner itself.
        spinKitView.setVisibility(visibility);
        super.setVisibility(visibility);
    }

    /**
     * Both fades run at the same time for 650 ms; the incoming view starts fully transparent and
     * visible, and clearing its listener stops an earlier listener on its animator from firing.
     */
    public void crossfade(View view) {
        int duration = 650;

        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);
        animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // This layout ends at alpha 0 and GONE; calling setVisibility(VISIBLE)
                        // alone later would leave it transparent.
                        setVisibility(View.GONE);
                    }
                });

    }
}
