// Stand-in for com.github.ybq:Android-SpinKit (served by no registry here): five bars whose heights
// rise and fall one after another.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {
    private static final int BARS = 5;

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            double phase = 2 * Math.PI * (getLevel() / 10000.0 - i / (double) (BARS * 2));
            float height = bounds.height() * (0.6f + 0.4f * (float) Math.sin(phase));
            float left = bounds.left + i * 2 * width;
            float top = bounds.exactCenterY() - height / 2;
            canvas.drawRect(left, top, left + width, top + height, paint);
        }
    }
}
