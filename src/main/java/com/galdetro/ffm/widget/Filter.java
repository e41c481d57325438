/*
 * A FlexboxLayout that builds filter controls from Item descriptions over the rows of a
 * FilterableAdapter, either as a wrapping bar of spinners or, in drawer mode, as a column of
 * expandable multi-choice lists and range sliders. init creates each item's views and adds them to
 * the layout. updateFilters, run by setAdapter and applyData, rebuilds each item's choices and
 * per-choice counts from the adapter's original data, and fireChange hands a copy of selectedState
 * to the listener. User input on an item writes its value into selectedState and runs
 * updateFilters and fireChange again. The isDrawer flag, set in init, picks the layout, row type,
 * default comparator and view class, so item choices are filled only when updateFilters runs after
 * init.
 */
package com.galdetro.ffm.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.internal.TextWatcherAdapter;
import com.google.android.material.slider.RangeSlider;
import com.galdetro.ffm.R;
import com.galdetro.ffm.adapters.FilterableAdapter;
import com.galdetro.ffm.common.DecimalDigitsInputFilter;
import com.galdetro.ffm.common.MyCustomAnimation;
import com.galdetro.ffm.common.Utils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Filter extends FlexboxLayout {
    /**
     * Maps each filter's dataIndex to its active value; input listeners write it, fireChange hands
     * out a copy and setState replaces it.
     */
    private State selectedState=new State();
    private OnFilterChangeListener mOnFilterChangeListener;
    /**
     * Items created by init, in the order given; RangeItems are left out in bar mode.
     */
    private List<Item> filters=new ArrayList<>();
    /**
     * Source of rows; updateFilters returns without work while this is null.
     */
    private FilterableAdapter<?,Map> adapter;
    /**
     * Text from setSearch; in drawer mode choices not containing it are hidden and matches are
     * marked.
     */
    private String search;

    /**
     * Numeric filter used only in drawer mode, with a checkbox, two text fields and a RangeSlider
     * kept in step; its value is the slider's [from, to] list while the box is checked and null
     * otherwise.
     */
    public static class RangeItem extends Filter.Item{
        /**
         * Most digits after the decimal point seen in the data; updateFilters only raises it, and
         * it drives both formatting and the input filters.
         */
        public int precision=0;
        @BindView(R.id.editTextFrom) EditText editTextFrom;
        @BindView(R.id.editTextTo) EditText editTextTo;
        @BindView(R.id.checkBoxEnabled) CheckBox checkBoxEnabled;
        @BindView(R.id.rangeSlider) RangeSlider slider;
        @BindView(R.id.textViewCount) TextView textViewCount;

        public RangeItem(String dataIndex, String nullText){
            super(dataIndex,nullText);
        }
        public RangeItem(String dataIndex,int nullTextRes){
            super(dataIndex,nullTextRes);
        }

        public RangeItem(String dataIndex){
            super(dataIndex);
        }

        /**
         * Shows or hides the control at once, without the base class animation, and rewrites the
         * title only when visibility actually changes.
         */
        @Override
        protected void expand(boolean expanded) {
            if(expanded && control.getVisibility()==View.GONE){
                control.setVisibility(View.VISIBLE);
                updateTitle(true);
            }
            else if(!expanded && control.getVisibility()==View.VISIBLE){
                control.setVisibility(View.GONE);
                updateTitle(false);
            }
        }

        @Override
        protected void create(Filter filter) {
            Context context=filter.getContext();
            if(nullTextRes!=-1)
                nullText=context.getString(nullTextRes);

            // Default test: s is the [from, to] list and r the row value, matched inclusively; for
            // the range [2.0, 5.0] the value 5 matches, while a non-number such as the string "5"
            // never does.
            if(comparator==null){
                comparator=(s,r)->{
                    if(r instanceof Number)
                    {
                        Number number=(Number) r;
                        List<Float> range=(List)s;
                        return number.floatValue() >= range.get(0) && number.floatValue() <= range.get(1);
                    }
                    return false;
                };
            }

            // The layout is inflated without a parent and starts hidden; bind fills the @BindView
            // fields, which clear and update use even for invisible items.
            control=LayoutInflater.from(context).inflate(R.layout.filter_range_item, null);
            control.setVisibility(View.GONE);
            ButterKnife.bind(this,control);
            // Only visible items get listeners, a title and a place in the layout; an invisible
            // item keeps its bound views but never shows them.
            if(visible) {
                // Checking stores the slider's current values as both state and value, unchecking
                // removes them; updateFilters(false) recomputes choices without resetting slider
                // bounds.
                checkBoxEnabled.setOnCheckedChangeListener((a, b)->{
                    if(b) {
                        filter.selectedState.put(dataIndex, this.slider.getValues());
                        setValue(this.slider.getValues());
                    }
                    else {
                        filter.selectedState.remove(dataIndex);
                        setValue(null);
                    }
                    filter.updateFilters(false);
                    filter.fireChange();
                });

                // Extreme floats act as placeholders until updateFilters(true) sets the real
                // bounds and pulls the values inside them.
                slider.setValues(Float.MIN_VALUE,Float.MAX_VALUE);
                slider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
                    @Override
                    public void onStartTrackingTouch(RangeSlider slider) {

                    }

                    // After a drag the fields get the formatted ends; checking the box stores the
                    // range through its listener when it was unchecked, and when it was already
                    // checked the text watchers below store it.
                    @Override
                    public void onStopTrackingTouch(RangeSlider slider) {
                        List<Float> values=slider.getValues();
                        editTextFrom.setText(Utils.formatNumber(values.get(0), precision, true));
                        editTextTo.setText(Utils.formatNumber(values.get(1), precision, true));
                        checkBoxEnabled.setChecked(true);
                    }
                });
                // Only programmatic changes are copied into the fields, and a focused field is
                // skipped so text being typed is not overwritten.
                slider.addOnChangeListener((slider1, value, fromUser) -> {
                    List<Float> values=slider1.getValues();
                    if(!fromUser){
                        if(!editTextFrom.isFocused())
                            editTextFrom.setText(Utils.formatNumber(values.get(0),precision,true));
                        if(!editTextTo.isFocused())
                            editTextTo.setText(Utils.formatNumber(values.get(1),precision,true));
                    }
                });

                // Digits after the point are limited to precision, read through a supplier so a
                // later rise in precision applies.
                editTextFrom.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(()->precision) });

                // On focus loss the field is rewritten from the slider, so clamped or partial
                // input is replaced with the value actually in use.
                editTextFrom.setOnFocusChangeListener((v, hasFocus) -> {
                    if(!hasFocus) {
                        List<Float> values=slider.getValues();
                        editTextFrom.setText(Utils.formatNumber(values.get(0), precision, true));
                    }
                });

                editTextFrom.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Unparsable text such as "" or "-" falls back to the lower bound; the
                        // result is clamped to [lower bound, current upper end], so with bounds
                        // 0..100 and upper end 40, typing 55 gives 40.
                        List<Float> values=slider.getValues();
                        float valueFrom = slider.getValueFrom();
                        Float value=valueFrom;
                        try{
                            value=Float.parseFloat(s.toString());
                        }catch (Exception ignore) {}
                        if(value<valueFrom)
                            value=valueFrom;
                        else if(value>(float)values.get(1))
                            value=values.get(1);

                        values.set(0,value);
                        slider.setValues(values);

                        // While checked, the new range goes straight into state and value and
                        // listeners are notified; while unchecked, any value other than the lower
                        // bound checks the box, whose listener then stores the range.
                        if(checkBoxEnabled.isChecked()) {
                            filter.selectedState.put(dataIndex, values);
                            setValue(values);
                            filter.updateFilters(false);
                            filter.fireChange();
                        }
                        else if(value!=valueFrom){
                            checkBoxEnabled.setChecked(true);
                        }
                    }

                });


                editTextTo.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(()->precision) });
                editTextTo.setOnFocusChangeListener((v, hasFocus) -> {
                    if(!hasFocus) {
                        List<Float> values=slider.getValues();
                        editTextTo.setText(Utils.formatNumber(values.get(1), precision, true));
                    }
                });

                editTextTo.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Mirrors the lower field: unparsable text falls back to the upper bound
                        // and the result is clamped to [current lower end, upper bound].
                        List<Float> values=slider.getValues();
                        float valueTo = slider.getValueTo();
                        Float value=valueTo;
                        try{
                            value=Float.parseFloat(s.toString());
                        }catch (Exception ignore) {}
                        if(value>valueTo)
                            value=valueTo;
                        else if(value<values.get(0))
                            value=values.get(0);

                        values.set(1,value);
                        slider.setValues(values);

                        if(checkBoxEnabled.isChecked()) {
                            filter.selectedState.put(dataIndex, values);
                            setValue(values);
                            filter.updateFilters(false);
                            filter.fireChange();
                        }
                        else if(value!=valueTo){
                            checkBoxEnabled.setChecked(true);
                        }
                    }

                });

                separator = new View(context);
                separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(1)));
                separator.setBackgroundColor(Color.LTGRAY);

                title = new TextView(context);
                title.setPadding(25,25,25,25);
                title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                updateTitle(false);


                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                title.setBackgroundResource(outValue.resourceId);

                // Hides the soft keyboard first, then toggles the range controls open or closed.
                title.setOnClickListener(v -> {
                    Utils.hideKeyboard((Activity) context);
                    expand(control.getVisibility() == View.GONE);
                });

                filter.addView(title);
                filter.addView(control);
                filter.addView(separator);
            }
        }

        /**
         * Only stores the value: a RangeItem has no spinner, so there are no list checks or
         * selections to sync.
         */
        @Override
        public void setValue(Object value) {
            this.value=value;
        }

        /**
         * Unchecks first, which through the listener drops the state, so the text watchers fired
         * by the resets below find no checked box and, for values equal to the bounds, leave it
         * unchecked.
         */
        @Override
        public void clear() {
            super.clear();
            this.checkBoxEnabled.setChecked(false);
            this.editTextFrom.setText(Utils.formatNumber(slider.getValueFrom(),precision,true));
            this.editTextTo.setText(Utils.formatNumber(slider.getValueTo(),precision,true));
            this.slider.setValues(slider.getValueFrom(),slider.getValueTo());
        }

        /**
         * An active range counts as one selection, so the superscript is always 1 rather than a
         * set size.
         */
        @Override
        protected void updateTitle(boolean open){
            title.setText(Utils.fromHtml((open?" ᐁ ":" ᐅ ")+nullText+ (value!=null?" <sup><small><span style='color:gray;'>1</span></small></sup>" :"")));
        }

        /**
         * Sums the counts of choices whose numeric key falls inside the current range; with counts
         * {"3":2, "7":1} and range [2, 5] the label shows 2, and nothing is shown when the sum is
         * 0.
         */
        @Override
        public void update(){
            List<Float> values=slider.getValues();
            Integer count=0;
            for(Map.Entry<String,Integer> entry:this.counts.entrySet()){
                // The NULL key is skipped because it does not parse as a number; the other keys
                // are the string forms of row values collected by updateFilters.
                if(!entry.getKey().equals(Filter.NULL) && this.comparator.compare(values,Float.parseFloat(entry.getKey())))
                    count+=entry.getValue();
            }
            if(count>0)
                this.textViewCount.setText(Html.fromHtml("&nbsp;<sup><small><span style='color:gray;'>"+count+"<span></small></sup>"));
            else
                this.textViewCount.setText(null);
        }
    }
    
    /**
     * Receives a copy of the state without hidden filters, the adapter, and how many visible
     * filters have a value.
     */
    public interface OnFilterChangeListener{
        void onFilterChange(Filter.State state,FilterableAdapter<?,?> adapter,int numberFiltersOn);
    }


    /**
     * Plain map of dataIndex to value, made Serializable so a selection can be stored and passed
     * back through setState.
     */
    public static class State extends HashMap<String, Object> implements Serializable {
        public State(){

        }
        public State(HashMap<String, Object> map){
            putAll(map);
        }
    }

    /**
     * One filter over the rows' dataIndex column: builder-style setters configure it before init,
     * create builds its views, and value holds the selection, a Set of strings in drawer mode and
     * a single entry in bar mode.
     */
    public static class Item {
        /**
         * Label: in bar mode it is the first list entry and means no filter, which getValue maps
         * to null; in drawer mode it is the title text.
         */
        String nullText;
        /**
         * -1 means no resource; create resolves any other id into nullText.
         */
        int nullTextRes=-1;
        String dataIndex;
        /**
         * Current choices, rebuilt by updateFilters; the same list backs the ArrayAdapter, so
         * clearing and refilling it and then notifying shows the change.
         */
        List<String> items=new LinkedList<>();
        /**
         * dataIndexes of other filters that, in bar mode, narrow this item's choices to rows
         * agreeing with their values.
         */
        List<String> dependency=new ArrayList<>();
        /**
         * presetItems replace choices taken from the data; appendItems are added to them.
         */
        List<String> presetItems,appendItems;
        FilterComparator comparator;
        FilterDecorator decorator;
        AdapterView spinner;
        TextView title;
        /**
         * Per-choice count of rows passing every other filter; replaced with a new map on each
         * updateFilters.
         */
        HashMap<String,Integer> counts;
        /**
         * control is the view expand shows or hides: the list for base items, the inflated layout
         * for RangeItem.
         */
        View control,separator;
        Object value;
        ArrayAdapter<String> adapter;
        /**
         * Invisible items get no listeners or title, and fireChange drops their state.
         */
        boolean visible=true;
        /**
         * Row height; the drawer list is sized to itemHeight times the number of choices so every
         * row shows.
         */
        private int itemHeight=Utils.dpToPx(45);
        /**
         * View class for the control; it needs a public constructor taking only a Context.
         */
        Class<?> spinnerClass;

        public Item(String dataIndex,int nullTextRes){
            this.dataIndex=dataIndex;
            this.nullTextRes=nullTextRes;
        }

        public Item(String dataIndex,String nullText){
            this.dataIndex=dataIndex;
            this.nullText=nullText;
        }
        public Item(String dataIndex){
            this.dataIndex=dataIndex;
        }
        public Item setDependency(String dependency){
            this.dependency.add(dependency);
            return this;
        }
        public Item setDependency(List<String> dependency){
            this.dependency=dependency;
            return this;
        }
        public Item setDecorator(FilterDecorator tClass){
            this.decorator=tClass;
            return this;
        }
        public Item setComparator(FilterComparator comparator){
            this.comparator=comparator;
            return this;
        }
        public Item setItems(List<String> items){
            this.presetItems=items;
            return this;
        }
        /**
         * An unknown class name is printed and leaves spinnerClass null, so create falls back to
         * the default view.
         */
        public Item setSpinner(String className){
            try {
                this.spinnerClass=Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return this;
        }
        public Item appendItems(List<String> items){
            this.appendItems =items;
            return this;
        }

        /**
         * Builds the comparator, the adapter over items and the control view, wires the listeners
         * and adds the views to filter; isDrawer must already be set.
         */
        protected void create(Filter filter) {
            Context context=filter.getContext();
            if(this.nullTextRes!=-1)
                this.nullText=context.getString(this.nullTextRes);
            // Default comparators: drawer items receive the Set of selected strings as s, bar
            // items compare with equals.
            if(this.comparator==null){

                // For the "ProductFilter" column a row matches when its text contains any selected
                // string, ignoring case; for other columns it must be an exact member.
                if (filter.isDrawer){
                    if (this.dataIndex.equals("ProductFilter")) {
                        this.comparator = (s, o) -> {
                            Set<String> list = (Set<String>) s;
                            for (String filter1 : list) {
                                if (StringUtils.containsIgnoreCase((CharSequence) o, filter1)){
                                    return true;
                                }
                            }
                            return false;
                        };
                    }
                    else {
                        this.comparator=(s,r)->((Set<String>)s).contains(r);
                    }
                }
                else {
                    this.comparator=Object::equals;
                }

            }

            // Bar mode puts nullText in the list as the no-filter entry; drawer mode shows it as
            // the title instead.
            if(this.nullText!=null && !filter.isDrawer)
                items.add(this.nullText);

            // Drawer rows are multi-choice check rows carrying a grey count superscript.
            if(filter.isDrawer)
                adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, items) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);

                        // Moves the check mark to the start through a private field; if that
                        // fails, right-to-left direction moves it to the left and end alignment
                        // keeps the text on the left too.
                        try {
                            Field f = view.getClass().getSuperclass().getDeclaredField("mCheckMarkGravity");
                            f.setAccessible(true);
                            f.set(view, Gravity.START);
                        } catch (Exception e) {
                            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                        }

                        // Fixed row height, matching the height the list is sized and animated to.
                        view.getLayoutParams().height = itemHeight;
                        String item = getItem(position);
                        // With a selection active, unselected choices show their count with a "+",
                        // as rows they would add: value {"A"} gives "+3" for B with count 3 and
                        // plain "3" for A.
                        Integer count = counts.get(item);
                        String count1 = "";
                        if (count != null) {
                            if (value != null && !((Set) value).contains(item))
                                count1 = "+";
                            count1 = " <sup><small><span style='color:gray;'>" + count1 + count + "<span></small></sup>";
                        }

                        // The NULL choice gets a fixed label with the empty-set sign instead of
                        // the raw marker.
                        if (item.equals(Filter.NULL))
                            view.setText(Utils.fromHtml("∅ Не задано" + count1));
                        else {
                            // Decoration changes only the displayed text; items keep the raw
                            // strings used for matching and state.
                            if (decorator != null) {
                                if (!item.equals(nullText))
                                    item = decorator.decorate(item);
                            }

                            // The search text is marked inside the choice while the count suffix
                            // stays unmarked.
                            if (filter.search != null)
                                view.setText(Utils.fromHtml(Utils.mark(item, filter.search) + count1));
                            else
                                view.setText(Utils.fromHtml(item + count1));
                        }
                        return view;
                    }

                };

            else
                adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, items) {
                    // Bar mode applies the decorator to both the closed view and the dropdown
                    // rows, showing nullText as it is.
                    @Override
                    @NonNull
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        TextView view = (TextView) super.getView (position, convertView, parent);
                        String item = getItem(position);
                        if (decorator!= null && !item.equals(nullText)) {
                            view.setText(decorator.decorate(item));
                        }
                        return view;
                    }

                    @NonNull
                    @Override
                    public View getDropDownView (int position, View cnvtView, @NonNull ViewGroup parent) {
                        TextView view = (TextView) super.getDropDownView (position, cnvtView, parent);
                        String item = getItem(position);
                        if (decorator != null && !item.equals(nullText)) {
                            view.setText(decorator.decorate(item));
                        }
                        return view;
                    }
                };

            // The control view is created reflectively from spinnerClass, ListView or
            // AppCompatSpinner by default; exceptions are printed.
            try {
                if(spinnerClass==null){
                    spinnerClass=filter.isDrawer ? ListView.class :AppCompatSpinner.class;
                }
                Constructor<?> fillConstructor = this.spinnerClass.getConstructor(Context.class);
                spinner=(AdapterView) fillConstructor.newInstance(context);
                control=spinner;
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.spinner.setAdapter(this.adapter);
            // Drawer lists start collapsed; clicking the title expands them.
            if(filter.isDrawer) {

                this.spinner.setVisibility(View.GONE);
                if(this.visible) {

                    (((ListView) this.spinner)).setDivider(null);
                    (((ListView) this.spinner)).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    this.spinner.setVerticalScrollBarEnabled(false);



                    // The item's value tracks the list's check states, with the set created on the
                    // first check.
                    this.spinner.setOnItemClickListener((parent, view, position, id) -> {
                        if ((((ListView) this.spinner)).isItemChecked(position)) {
                            if (this.value == null)
                                this.value = new HashSet<String>();
                            ((HashSet<String>)this.value).add(this.items.get(position));
                        } else {
                            ((HashSet<String>)this.value).remove(this.items.get(position));
                            // An emptied set becomes null so an inactive filter is always null,
                            // never an empty set.
                            if (((HashSet<String>)this.value).isEmpty())
                                this.value = null;
                        }
                        // State mirrors value, then choices and counts of every item are
                        // recomputed with slider bounds kept, and the listener is notified.
                        if (value != null)
                            filter.selectedState.put(dataIndex, this.value);
                        else
                            filter.selectedState.remove(dataIndex);

                        filter.updateFilters(false);
                        filter.fireChange();
                    });


                    this.separator = new View(context);
                    this.separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(1)));
                    this.separator.setBackgroundColor(Color.LTGRAY);

                    this.title = new TextView(context);
                    this.title.setPadding(25, 25, 25, 25);
                    this.title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    updateTitle(false);

                    TypedValue typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    title.setBackgroundResource(typedValue.resourceId);

                    this.title.setOnClickListener(v -> {
                        Utils.hideKeyboard((Activity) context);

                        expand(spinner.getVisibility() == View.GONE);
                    });


                    filter.addView(this.title);
                    filter.addView(this.spinner);
                    filter.addView(this.separator);

                }
            }
            else {

                // Avoid multiple calls with the first change
                this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // A spinner reports its initial selection once after the adapter is set; that
                    // call is ignored unless the view is a LocalityFilter, whose first callback is
                    // handled.
                    private boolean firstSelect=! (spinner instanceof LocalityFilter);

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (firstSelect) {
                            firstSelect=false;
                        }
                        else {
                            // getValue turns the nullText entry into null, so choosing it removes
                            // the filter from the state.
                            setValue(spinner.getSelectedItem());
                            Object value1 = getValue();
                            if (value1 == null)
                                filter.selectedState.remove(dataIndex);
                            else
                                filter.selectedState.put(dataIndex, value1);

                            // A full refresh, slider ranges included, and a change notification
                            // follow every spinner selection.
                            filter.applyData();
                        }
                    }

                        @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Width 0 lets onMeasure share each row by flex grow; the height is the fixed bar
                // size.
                this.spinner.setBackgroundColor(Color.TRANSPARENT);
                this.spinner.setPadding(0, 0, 0, 0);
                this.spinner.setLayoutParams(new ViewGroup.LayoutParams(0, context.getResources().getDimensionPixelSize(R.dimen.filterBarSize)));
                this.spinner.setVisibility(this.visible?View.VISIBLE:View.GONE);
                filter.addView(this.spinner);
            }
        }

        /**
         * Animates the list between hidden and a height of itemHeight times the choice count,
         * acting only when visibility actually changes.
         */
        protected  void expand(boolean expanded){
            if(expanded && this.spinner.getVisibility()==View.GONE) {

                // dynamically change view size with an animation
                MyCustomAnimation a = new MyCustomAnimation(this.spinner, 300, MyCustomAnimation.EXPAND, itemHeight * this.items.size());
                this.spinner.startAnimation(a);


                updateTitle(true);
            }
            else if(!expanded && this.spinner.getVisibility()==View.VISIBLE) {
                // dynamically change view size with an animation
                MyCustomAnimation a = new MyCustomAnimation(this.spinner, 300, MyCustomAnimation.COLLAPSE, itemHeight * this.items.size());
                this.spinner.startAnimation(a);

                updateTitle(false);
            }
        }


        /**
         * Shows an open or closed arrow and, when a selection exists, its size; value must be a
         * Set here, as it is for drawer lists.
         */
        protected void updateTitle(boolean open){
            title.setText(Utils.fromHtml((open?" ᐁ ":" ᐅ ")+nullText+ (value!=null?" <sup><small><span style='color:gray;'>"+((Set)value).size()+"</span></small></sup>" :"")));
        }

        /**
         * Shows or hides only the title and separator; search uses it, and expand handles the
         * list.
         */
        protected void visibleInternal(boolean visible){
            // An item switched off by setVisible is never shown again by search.
            if(!this.visible && visible)
                return;

            if(this.separator!=null){
                this.separator.setVisibility(visible?View.VISIBLE:View.GONE);
            }
            if(this.title!=null){
                this.title.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        }

        /**
         * Safe to call before create: the flag alone is kept and create reads it.
         */
        public Item setVisible(boolean visible){
            this.visible=visible;
            if(this.spinner!=null)
                this.spinner.setVisibility(visible?View.VISIBLE:View.GONE);

            visibleInternal(visible);

            return this;
        }

        /**
         * Both null and the nullText entry mean no active filter.
         */
        public Object getValue() {
            if(this.value==null || this.value.equals(this.nullText))
                return null;
            else
                return this.value;
        }

        /**
         * Besides storing the value, syncs the control: check states for drawer lists,
         * pass-through for LocalityFilter, selection index for spinners.
         */
        public void setValue(Object value) {
            if(this.spinner instanceof ListView){
                this.value=value;
                for(int i=0;i<this.items.size();i++){
                    (((ListView) this.spinner)).setItemChecked(i, value!=null && ((Set)value).contains(this.items.get(i)));
                }
            }
            else if(this.spinner instanceof LocalityFilter){
                // LocalityFilter takes the raw value and picks its own selection.
                LocalityFilter localityFilter=(LocalityFilter)this.spinner;

                this.value = value;
                localityFilter.setSelection(value);
            }
            else{
                this.value = value;
                // A value no longer in the list selects index 0, which is the nullText entry when
                // there is one.
                int index=this.items.indexOf(value);
                if(index==-1)index=0;
                this.spinner.setSelection(index);
            }
        }
        /**
         * Redraws rows after items or counts change; RangeItem overrides this to show a summed
         * count.
         */
        public void update(){
            adapter.notifyDataSetChanged();
        }

        /**
         * Returns whether a row's choice filterName should be hidden, and counts the row for that
         * choice when it passes every other filter; this item's own filter is ignored so each
         * count shows what that choice would yield.
         */
        public boolean skipItem(Filter filter,Map item,Object filterName,String search){
            boolean skip=false;
            // The row is skipped when any other filter with a value rejects it; comparators are
            // called here as (selection, row value).
            for(Filter.Item filter1:filter.filters){
                if(filter1==this)
                    continue;
                Object v1=filter1.getValue();
                if(v1!=null && item.containsKey(filter1.dataIndex)){
                    Object v2=item.get(filter1.dataIndex);
                    // A missing row value is compared as NULL so a selected NULL choice can match
                    // it.
                    if(v2==null)
                        v2= Filter.NULL;
                    if(!filter1.comparator.compare(v1,v2)) {
                        skip=true;
                        break;
                    }
                }
            }
            if(!skip){

                // Counting happens before the search check, so counts include rows whose choice
                // the search hides.
                if(counts.containsKey(filterName.toString()))
                    counts.put(filterName.toString(),counts.get(filterName.toString())+1);
                else
                    counts.put(filterName.toString(),1);
            }

            // Choices not containing the search text are hidden even if selected.
            if(search!=null && !StringUtils.containsIgnoreCase(filterName.toString(), search))
                return true;

            // already selected entries stay visible
            if(value instanceof Set && ((Set)value).contains(filterName))
                return false;
            else
                return skip;
        }

        /**
         * Resets only the value; callers refresh the views and state afterwards.
         */
        public void clear(){
            this.value=null;
        }
    }

    /**
     * s is the selection and r the row value in skipItem and the drawer presets; the bar-mode
     * dependency check passes them the other way round.
     */
    public interface FilterComparator{
        boolean compare(Object s,Object r);
    }

    public interface FilterDecorator{
        String decorate(String filter);
    }

    /**
     * Set by init; chooses drawer lists and ranges over bar spinners.
     */
    protected boolean isDrawer;

    public Filter(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * The listener gets a copy, so changes it makes do not reach this filter's state.
     */
    protected void fireChange(){
        if(this.mOnFilterChangeListener !=null){
            Filter.State selectedState=(Filter.State) this.selectedState.clone();
            //filtercopy: active state filters, not invisible filters
            int numberFiltersOn=0;
            // Invisible items are removed from the copy; each visible item with an entry adds one
            // to numberFiltersOn.
            for(int i=0;i<this.filters.size();i++) {
                Item item = this.filters.get(i);
                if(!item.visible)
                    selectedState.remove(item.dataIndex);
                else if(selectedState.containsKey(item.dataIndex))
                    numberFiltersOn++;
            }
            this.mOnFilterChangeListener.onFilterChange(selectedState,adapter,numberFiltersOn);
        }
    }

    /**
     * The middle dividers stay on; only the one above the first row is toggled.
     */
    public void showTopSeparator(boolean show) {
        this.setShowDividerHorizontal((show ? SHOW_DIVIDER_BEGINNING : SHOW_DIVIDER_NONE) | SHOW_DIVIDER_MIDDLE);
    }


    public void init(List<Item> filters){
        this.init(filters, false);
    }
    /**
     * Drawer mode stacks items in a stretched column; bar mode wraps them with dividers. Each
     * created item is appended to filters.
     */
    public void init(List<Item> filters, boolean drawer){

        this.isDrawer =drawer;

        if(drawer){
            this.setFlexDirection(FlexDirection.COLUMN);
            this.setAlignItems(AlignItems.STRETCH);
        }
        else{
            this.setShowDividerVertical(SHOW_DIVIDER_MIDDLE);
            this.setShowDividerHorizontal(SHOW_DIVIDER_BEGINNING | SHOW_DIVIDER_MIDDLE);

            this.setFlexWrap(FlexWrap.WRAP);
            this.setAlignContent(AlignContent.FLEX_START);
            this.setJustifyContent(JustifyContent.FLEX_START);
            this.setDividerDrawable(getContext().getResources().getDrawable(R.drawable.divider_wrap));
        }


        
        // Bar mode has no range control, so RangeItems are neither created nor kept.
        for (Item item:filters) {
            if (item instanceof RangeItem && drawer==false)
                continue;

            item.create(Filter.this);
            this.filters.add(item);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // In bar mode every visible child gets width 0 and grow 1, so the children in a row share
        // its width equally.
        if (this.isDrawer==false) {
            int count = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View view1 = getChildAt(i);

                if (view1.getVisibility() == View.GONE)
                    continue;

                FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) view1.getLayoutParams();
                layoutParams.width = 0;
                layoutParams.setFlexGrow(1);
                count++;
            }

            // two per row for an even count of up to four, otherwise three per row
            boolean justFour = count % 2 == 0;
            // Wrap points by count: 4 gives rows of 2 and 2, 5 gives 3 and 2, 8 gives 3, 3 and 2.
            if (count > 5)//>5
                justFour = false;
            for (int i = 0, n = 0; i < getChildCount(); i++) {
                View view1 = getChildAt(i);
                if (view1.getVisibility() == View.GONE)
                    continue;

                FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) view1.getLayoutParams();
                // n counts only visible children, so hidden spinners do not shift the row breaks.
                layoutParams.setWrapBefore(n++ % (justFour ? 2 : 3) == 0);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }



    public void setOnFilterChangeListener(Filter.OnFilterChangeListener listener){
        mOnFilterChangeListener = listener;
    }

    /**
     * Full refresh, slider ranges included, followed by a change notification.
     */
    public void applyData() {
        updateFilters(true);
        fireChange();
    }

    /**
     * Takes any adapter and treats its rows as maps, then refreshes at once.
     */
    public void setAdapter(FilterableAdapter<?, ?> adapter) {
        this.adapter = (FilterableAdapter<?,Map>)adapter;
        applyData();
    }
    
    /**
     * Linear search by dataIndex; returns null for an unknown id, which leaves null entries in a
     * dependency list built from it.
     */
    public Item getFilter(String id) {
        for (Item item : this.filters)
            if (item.dataIndex.equals(id)) {
                return item;
            }
        return null;
    }

    public void updateFilters() {
        updateFilters(true);
    }

    /**
     * Stands in for a missing row value, both as a choice and as a counts key.
     */
    private static final String NULL = "∅";

    /**
     * For each item: optional slider bounds, then choices and counts, then drawer sizing and
     * search visibility, and finally the earlier value is set again.
     */
    public void updateFilters(boolean updateRanges) {

        if(this.adapter ==null)
            return;

        for (Item item:this.filters) {

            if (updateRanges && item instanceof RangeItem) {
                // Sentinels: Float.MIN_VALUE is the smallest positive float, and the first numeric
                // value replaces both ends; rows 4, 2, 9 give min 2 and max 9.
                float min = Float.MIN_VALUE, max = Float.MAX_VALUE;
                for (Map i : this.adapter.getOriginalData()) {
                    if(i.get(item.dataIndex) instanceof Number){
                        float value = ((Number) i.get(item.dataIndex)).floatValue();
                        if(min==Float.MIN_VALUE && max==Float.MAX_VALUE){
                            min=value;
                            max=min;
                        }
                        else if(value<min)
                            min=value;
                        else if(value>max)
                            max=value;

                        // precision is the largest number of digits after '.' in the formatted
                        // values: "3.25" gives 2.
                        String format = Utils.formatNumber((Number) i.get(item.dataIndex));
                        int pos=format.indexOf(".");
                        if(pos!=-1){
                            ((RangeItem)item).precision=Math.max(((RangeItem)item).precision,format.length()-pos-1);
                        }
                    }
                }

                // Equal bounds are widened by one so the slider has a span: all rows at 5 give
                // 5..6.
                if(min==max)
                    max++;

                RangeItem rangeItem=(RangeItem)item;
                boolean updateValues=false;
                // Current slider values are kept when inside the new bounds, otherwise moved to
                // the nearer bound.
                List<Float> values = rangeItem.slider.getValues();
                rangeItem.slider.setValueFrom(min);
                if(values.get(0)<min || values.get(0)>max){
                    updateValues=true;
                    values.set(0,min);
                }

                rangeItem.slider.setValueTo(max);
                if(values.get(1)>max || values.get(1)<min) {
                    updateValues = true;
                    values.set(1, max);
                }

                if(updateValues)
                    rangeItem.slider.setValues(values);
            }

            // Choices and counts are rebuilt from scratch on every call.
            item.items.clear();
            item.counts = new HashMap<>();

            // Read before the rebuild and set again at the end, since rebuilding the list can lose
            // the selection.
            Object o = item.getValue();
            // A LocalityFilter's only choice is the number of selected entries not starting with
            // "_".
            if (item.spinner instanceof LocalityFilter) {
                if (o != null) {
                    int count = 0;
                    for (String s : (Set<String>) o)
                        if (!s.startsWith("_"))
                            count++;
                    item.items.add(String.valueOf(count));
                }
            }
            else {
                // Dependencies are resolved by name on each call.
                List<Filter.Item> deps = new ArrayList<>();
                for (String depItem : item.dependency)
                    deps.add(this.getFilter(depItem));
                // Without presets, choices are the distinct values found in the rows, sorted.
                if (item.presetItems == null) {
                    Set<String> set = new HashSet<>();
                    for (Map i : this.adapter.getOriginalData()) {
                        boolean skip = false;
                        Object filterName = this.adapter.getValue(i, item.dataIndex);  //skip null
                        // Bar mode: rows without a value add nothing, and a row is dropped when a
                        // dependency has a value and the row holds a different non-null value;
                        // missing or null values pass.
                        if(!isDrawer){
                            if(filterName==null)
                                continue;

                            // strict mode comparator, used by spinner
                            for (Filter.Item filter : deps) {
                                Object v1 = filter.getValue();
                                if (v1 != null && i.containsKey(filter.dataIndex)) {
                                    Object v2 = i.get(filter.dataIndex);
                                    // Comparator called as (row value, selection), the reverse of
                                    // skipItem.
                                    if (v2 != null && !filter.comparator.compare(v2,v1)) {
                                        skip = true;
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            // Drawer mode: null becomes the NULL choice and skipItem both counts
                            // the row and decides if the choice stays.
                            if(filterName==null)
                                filterName=NULL;

                            skip = item.skipItem(this,i,filterName,this.search);
                        }
                        if (!skip) {
                            set.add(filterName.toString());
                        }
                    }

                    // Appended choices are listed even with no matching rows; the set removes
                    // duplicates.
                    if (item.appendItems != null)
                        set.addAll(item.appendItems);

                    item.items.addAll(set);
                    Collections.sort(item.items);
                } else {
                    // Drawer presets: each preset choice is tested against every row with the
                    // item's own comparator on a one-element set, and matching rows are passed to
                    // skipItem only to be counted.
                    if (isDrawer) {
                        for (String filterName : item.presetItems) {
                            for (Map i : this.adapter.getOriginalData()) {
                                Object values=this.adapter.getValue(i, item.dataIndex);

                                Set<String> s=new HashSet<String>();
                                s.add(filterName);
                                boolean filter = item.comparator.compare(s,values);

                                if (filter)
                                    item.skipItem(Filter.this,i,filterName, null);
                            }
                        }
                    }
                    // Presets are always listed in full, whatever the data holds.
                    item.items.addAll(item.presetItems);
                }
            }


            // Visible drawer lists animate to itemHeight times the new choice count whenever their
            // height differs.
            if(this.isDrawer) {
                if(item.visible) {
                    // dynamically change view size with an animation
                    if(item.spinner!=null)
                        if(item.spinner.getLayoutParams().height!=item.itemHeight * item.items.size()) {

                            ValueAnimator va = ValueAnimator.ofInt(item.spinner.getLayoutParams().height, item.itemHeight * item.items.size());

                            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    Integer value = (Integer) animation.getAnimatedValue();
                                    item.spinner.getLayoutParams().height = value.intValue();
                                    item.spinner.requestLayout();
                                }
                            });
                            va.start();
                        }


                    // During a search, items with no matching choices are hidden and collapsed,
                    // and the rest are shown expanded.
                    if(this.search!=null){
                        if (item.items.size() == 0) {
                            item.visibleInternal(false);
                            item.expand(false);
                        }
                        else{
                            item.visibleInternal(true);
                            item.expand(true);
                        }
                    }
                    else {
                        // Without a search every item shows, and its title is refreshed with the
                        // current open state and selection count.
                        item.visibleInternal(true);
                        item.updateTitle(item.control.getVisibility() == View.VISIBLE);
                    }
                }
            }
            else {
                // In bar mode nullText goes in at index 0 after sorting, as the no-filter entry.
                if(item.nullText!=null)
                    item.items.add(0,item.nullText);
            }
            // update redraws with the new counts, then setValue restores the earlier selection
            // against the rebuilt list.
            item.update();
            item.setValue(o);
        }
    }

    /**
     * Copies the given map into a new State, sets each known filter's value and filters the
     * adapter; ids with no filter stay in the state.
     */
    public void setState(HashMap<String,Object> state){
        this.selectedState = state==null?new Filter.State():new Filter.State(state);
        for (Map.Entry<String, Object> entry:this.selectedState.entrySet()) {
            Item filter=this.getFilter(entry.getKey());
            if(filter!=null) {
                // Drawer items expect a Set, so a single String value is wrapped in a one-element
                // set.
                if(this.isDrawer && entry.getValue() instanceof String){
                    HashSet<String> set = new HashSet<String>();
                    set.add((String)entry.getValue());
                    entry.setValue(set);
                }
                filter.setValue(entry.getValue());
            }
        }
        if(this.adapter !=null)
            this.adapter.filter(state);
    }

    /**
     * null clears the search.
     */
    public void setSearch(String s){
        this.search=s;
        // Slider ranges are kept and the listener is not notified; only choices, counts and
        // visibility change.
        updateFilters(false);
    }

    /**
     * Every item is reset and its state entry removed, then a full refresh and notification
     * follow.
     */
    public void clear() {
        for (Filter.Item filter : this.filters) {
            filter.clear();
            this.selectedState.remove(filter.dataIndex);
        }
        applyData();
    }

    public List<Filter.Item> getFilters() {
        return filters;
    }
}
