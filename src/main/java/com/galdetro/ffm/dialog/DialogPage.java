/*
 * A RecyclerView view holder base for dialog pages. Its constructor takes the model from the
 * dialog's getModel and the dialog's context as a BaseActivity, and subclasses fill their views in
 * bind.
 */
package com.galdetro.ffm.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdetro.ffm.BaseActivity;

import org.mozilla.javascript.NativeObject;

public abstract class DialogPage extends RecyclerView.ViewHolder {

    protected BaseDialog dialog;
    protected BaseActivity context;
    protected NativeObject model;

    public DialogPage(BaseDialog dialog, View view) {
        super(view);
        // The dialog must already be attached to a BaseActivity, since getModel deserializes
        // against that activity's script proxy.
        this.model = dialog.getModel();
        context = (BaseActivity) dialog.getContext();
        this.dialog = dialog;
    }

    public abstract void bind(NativeObject model);

}
