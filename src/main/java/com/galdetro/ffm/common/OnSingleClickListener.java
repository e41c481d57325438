/*
 * Click listener that ignores further clicks for one second after each accepted click; wrap adapts
 * any existing listener to this behaviour.
 */
package com.galdetro.ffm.common;

import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {
    private boolean enabled = true;

    @Override
    public final void onClick(View v) {
        if (enabled) {
            enabled = false;
            // The reset is posted to the view with a one-second delay, so a second click at 0.5 s
            // is dropped while one at 1.2 s passes.
            v.postDelayed(()->enabled=true, 1000);
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);

    public static View.OnClickListener wrap(View.OnClickListener listener) {
        return new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                listener.onClick(v);
            }
        };
    }
}
