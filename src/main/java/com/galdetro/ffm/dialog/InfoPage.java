/*
 * Fills one dialog page from a script description. If the page's content view is a DynamicLayout,
 * the page's "layout" is inflated into it once; a failure is shown inside the layout. The script's
 * "fill" function is then called with model and content as arguments, and any error it throws goes
 * to the owning dialog's showError.
 */
package com.galdetro.ffm.dialog;

import android.view.View;

import com.avocarrot.json2view.DynamicView;
import com.galdetro.ffm.R;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.widget.DynamicLayout;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

public class InfoPage extends DialogPage {
    /**
     * Stays null when the content view is not a DynamicLayout, and is passed to "fill" as null in
     * that case.
     */
    public DynamicLayout content;

    public InfoPage(BaseDialog context, View view) {
        super(context, view);
    }

    @Override
    public void bind(NativeObject page) {
        View view = itemView.findViewById(R.id.content);
        if (view instanceof DynamicLayout) {
            content = (DynamicLayout) view;

            try {
                // Inflating only when empty keeps repeated bind calls from building the layout
                // twice.
                if (!content.hasContent()) {
                    DynamicView dynamicView = (DynamicView) page.get("layout");
                    content.inflate(dynamicView);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // The error is shown inside the layout, and the script's fill still runs
                // afterwards.
                content.setError(e);
            }
        }

        try {
            BaseScriptProxy proxy = context.getScriptProxy();
            BaseFunction fill = (BaseFunction) page.get("fill");
            // In Rhino's call(cx, scope, thisObj, args), the proxy is the scope, the module is
            // "this", and the arguments are model and content.
            fill.call(Context.getCurrentContext(), proxy, context.getModule(), new Object[]{model, content});
        } catch (Exception e) {
            context.showError(e);
        }
    }
}
