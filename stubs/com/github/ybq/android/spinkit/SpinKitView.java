// Stand-in for com.github.ybq:Android-SpinKit (served by no registry here): an indeterminate
// progress bar that draws a Sprite.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {
    private Sprite sprite;

    public SpinKitView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public void setIndeterminateDrawable(Sprite sprite) {
        this.sprite = sprite;
        super.setIndeterminateDrawable(sprite);
    }

    public void setColor(int color) {
        if (sprite != null)
            sprite.setColor(color);
    }
}
