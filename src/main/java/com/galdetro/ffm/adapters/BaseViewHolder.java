/*
 * Gives row holders the hosting activity, taken from the item view's context. That context must be
 * a BaseActivity, and the cast to T is unchecked.
 */
package com.galdetro.ffm.adapters;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdetro.ffm.BaseActivity;

public class BaseViewHolder<T extends BaseActivity> extends RecyclerView.ViewHolder {
    protected final T context;

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
        context = (T) itemView.getContext();
    }
}
