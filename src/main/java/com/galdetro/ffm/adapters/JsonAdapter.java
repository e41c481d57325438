/*
 * Backs Android list and spinner widgets with the elements of a Rhino JavaScript array. getView
 * and getDropDownView both go through createViewFromResource, passing the main or the drop-down
 * layout. For the two built-in spinner layouts the row text comes from getTextFromObject, which
 * prefers an object's "name" property, formats JavaScript dates and otherwise falls back to
 * toString. Any other layout is handed to the OnBindListener together with the element as a
 * NativeObject. setDropDownViewResource keeps the local drop-down layout in step with the one the
 * base class holds.
 */
package com.galdetro.ffm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Dynamic Adapter for JavaScript arrays
 */
public class JsonAdapter extends ArrayAdapter<Object> {
    private final LayoutInflater mInflater;
    private final int mResource;
    /**
     * Starts equal to mResource and changes only through setDropDownViewResource, which
     * getDropDownView then picks up.
     */
    private int mDropDownResource;
    /**
     * Needed whenever a layout other than the two built-in spinner layouts is used, since
     * createViewFromResource calls it for every such row.
     */
    private OnBindListener mBindListener;

    public JsonAdapter(Context context, NativeArray data) {
        this(context, data,  android.R.layout.simple_spinner_dropdown_item);
    }

    public JsonAdapter(Context context, NativeArray data, OnBindListener bindListener) {
        this(context, data,  android.R.layout.simple_spinner_dropdown_item, bindListener);
    }

    public JsonAdapter(Context context, NativeArray data, final int resource) {
        this(context, data, resource, null);
    }

    public JsonAdapter(Context context, NativeArray data, final int resource, OnBindListener bindListener) {
        // NativeArray is a java.util.List, so the base class serves the script array's elements
        // directly as its items.
        super(context, resource, data);

        mInflater = LayoutInflater.from(context);

        mDropDownResource = resource;
        mResource = resource;

        this.mBindListener = bindListener;
    }

    /**
     * @see android.widget.ArrayAdapter#setDropDownViewResource(int)
     */
    @Override
    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
        super.setDropDownViewResource(resource);
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    /**
     * @see android.widget.ArrayAdapter#getDropDownView(int, View,
     *      ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // Both built-in spinner layouts have a TextView as their root view, which the cast below
        // relies on.
        if (resource == android.R.layout.simple_spinner_dropdown_item
                || resource == android.R.layout.simple_spinner_item) {
            ((TextView)view).setText(getTextFromObject(getItem(position)));
        } else {
            // Custom layouts expect every element to be a JavaScript object, as it is cast to
            // NativeObject here.
            mBindListener.bind(view, (NativeObject)getItem(position));
        }

        return view;
    }

    private String getTextFromObject(Object item) {
        if (item instanceof NativeObject && ((NativeObject) item).containsKey("name")) {
            return String.valueOf(((NativeObject) item).get("name"));
        } else if (item.getClass().getName().contains("NativeDate")) {
            Date date = (Date) org.mozilla.javascript.Context.jsToJava(item, Date.class);
            return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
        }

        return item.toString();
    }

    interface OnBindListener {
        void bind(View item, NativeObject data);
    }
}
