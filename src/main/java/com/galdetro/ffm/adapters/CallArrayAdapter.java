package com.galdetro.ffm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.galdetro.ffm.R;

/**
 * Rows of the support-phone chooser: each number with a phone icon. The row position is the
 * index into the same array, so the dialog's click handler dials phones[which].
 */
public class CallArrayAdapter extends ArrayAdapter<String> {

    public CallArrayAdapter(Context context, String[] phones) {
        super(context, R.layout.call_list_item, R.id.label, phones);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_phone_white_24dp);
        return view;
    }
}
