// Stand-in for me.toptas:fancyshowcaseview (served by no registry here): a dimmed layer over the
// whole activity with a ring around the focused view and the title in the middle. A tap or hide()
// closes it and calls the listener's onDismiss (with a null id).
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.toptas.fancyshowcase.listener.DismissListener;

public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final View focusView;
    private final DismissListener dismissListener;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static class Builder {
        private final Activity activity;
        private View focusView;
        private CharSequence title;
        private DismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(activity, focusView, title, dismissListener);
        }
    }

    private FancyShowCaseView(Activity activity, View focusView, CharSequence title, DismissListener dismissListener) {
        super(activity);
        this.activity = activity;
        this.focusView = focusView;
        this.dismissListener = dismissListener;
        setWillNotDraw(false);
        setBackgroundColor(0xB0000000);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ring.setColor(Color.WHITE);
        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextColor(Color.WHITE);
        text.setTextSize(20);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(view -> hide());
    }

    /**
     * Adds the view at once with no animation, while the library fades it in by default; hide
     * likewise removes it without one.
     */
    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        if (getParent() == null)
            return;
        ((ViewGroup) getParent()).removeView(this);
        if (dismissListener != null)
            dismissListener.onDismiss(null);
    }

    /**
     * The focused view is left under the dimmed layer with a white ring drawn around it, whereas
     * the library cuts a see-through hole over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusView == null || !focusView.isShown())
            return;
        int[] focus = new int[2];
        int[] self = new int[2];
        focusView.getLocationOnScreen(focus);
        getLocationOnScreen(self);
        float radius = Math.max(focusView.getWidth(), focusView.getHeight()) * 0.75f;
        canvas.drawCircle(focus[0] - self[0] + focusView.getWidth() / 2f, focus[1] - self[1] + focusView.getHeight() / 2f, radius, ring);
    }
}
