/*
 * A FrameLayout placeholder that builds a view tree from a json2view DynamicView and swaps itself
 * out for it through Utils.replaceView. It keeps the name-to-id map that create fills, so
 * findViewByName can look up views by name. On failure, setError puts a styled error text in its
 * place.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.avocarrot.json2view.DynamicView;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;

import java.util.HashMap;

public class DynamicLayout extends FrameLayout {

    /**
     * Filled by DynamicView.create with the ids it assigns to named views. findViewByName reads
     * it.
     */
    public HashMap<String, Integer> ids = new HashMap<>();
    private boolean hasContent = false;
    public View dynamicView;

    public DynamicLayout(Context context) {
        super(context);
    }

    public DynamicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean hasContent() {
        return hasContent;
    }

    public View createView(DynamicView dynamicView) throws Exception {
        this.dynamicView = dynamicView.create(getContext(), null, ids);
        // The created view takes this layout's id so lookups by that id find it after replacement.
        this.dynamicView.setId(getId());
        return this.dynamicView;
    }

    public View inflate(DynamicView dynamicView) throws Exception {
        // Set before creation, so it stays true even if create throws.
        hasContent = true;
        createView(dynamicView);
        Utils.replaceView(this, this.dynamicView);
        return this.dynamicView;
    }

    public View getDynamicView() {
        return dynamicView;
    }

    public View findViewByName(String name) {
        View view = null;

        if (ids.containsKey(name)) {
            // Returns null for names that are not in the map.
            view = dynamicView.findViewById(ids.get(name));
        }

        return view;
    }

    public void setError(Exception e) {
        String text = e.getMessage();
        // The cause's message is preferred because it usually holds the real error behind a
        // wrapping exception.
        if (e.getCause() != null) {
            text = e.getCause().getMessage();
        }

        TextView textView = new TextView(new ContextThemeWrapper(getContext(), R.style.js_error));
        textView.setText(text);
        textView.setMaxHeight(150);
        Utils.replaceView(this, textView);
    }
}
