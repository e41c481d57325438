// Stand-in for com.avocarrot:json2view (served by no registry here, and the code calls a form of it
// that the published library never had): builds a view tree from a JSON layout.
//
// A layout is {"widget": W, "properties": [{"name": N, "value": V}, ...], "views": [layout, ...]}.
// W is a class name: a short one is looked up in android.widget, android.view and android.webkit, a
// full one (the app's own widgets, androidx, ...) is loaded as given; the view is made with its
// (Context) or (Context, AttributeSet) constructor. "views" are the children of a ViewGroup.
// Properties: "id" names the view, and create() puts name -> view id into the ids map;
// layout_width, layout_height, layout_weight, layout_gravity, layout_margin[Left|Top|Right|Bottom];
// padding[Left|Top|Right|Bottom]; textSize; textStyle; background (a colour or a resource); src.
// Any other name calls the view's one-argument setter of that name (text -> setText,
// orientation -> setOrientation, visibility -> setVisibility, textColor -> setTextColor, ...).
// Values: "#RRGGBB" or "#AARRGGBB" colours, dimensions like "12dp", "14sp" or "3px", resources like
// "@drawable/name" or "@android:color/white", the constants match_parent, wrap_content, vertical,
// horizontal, visible, invisible, gone, normal, bold, italic and gravity names (joined with '|'),
// numbers, true/false, and text.
package com.avocarrot.json2view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DynamicView {
    private static final String[] PACKAGES = {"android.widget.", "android.view.", "android.webkit."};
    private static final Class<?>[] SETTER_TYPES = {CharSequence.class, String.class, Object.class, int.class, float.class, boolean.class};
    private static final Map<String, Integer> CONSTANTS = new HashMap<>();

    static {
        CONSTANTS.put("match_parent", ViewGroup.LayoutParams.MATCH_PARENT);
        CONSTANTS.put("fill_parent", ViewGroup.LayoutParams.MATCH_PARENT);
        CONSTANTS.put("wrap_content", ViewGroup.LayoutParams.WRAP_CONTENT);
        CONSTANTS.put("horizontal", LinearLayout.HORIZONTAL);
        CONSTANTS.put("vertical", LinearLayout.VERTICAL);
        CONSTANTS.put("visible", View.VISIBLE);
        CONSTANTS.put("invisible", View.INVISIBLE);
        CONSTANTS.put("gone", View.GONE);
        CONSTANTS.put("normal", 0);
        CONSTANTS.put("bold", 1);
        CONSTANTS.put("italic", 2);
        CONSTANTS.put("left", Gravity.LEFT);
        CONSTANTS.put("right", Gravity.RIGHT);
        CONSTANTS.put("top", Gravity.TOP);
        CONSTANTS.put("bottom", Gravity.BOTTOM);
        CONSTANTS.put("start", Gravity.START);
        CONSTANTS.put("end", Gravity.END);
        CONSTANTS.put("center", Gravity.CENTER);
        CONSTANTS.put("center_vertical", Gravity.CENTER_VERTICAL);
        CONSTANTS.put("center_horizontal", Gravity.CENTER_HORIZONTAL);
    }

    private final JSONObject layout;
    private final String name;
    // One id per view name, kept for every tree this layout builds.
    private final Map<String, Integer> viewIds = new HashMap<>();

    public DynamicView(JSONObject layout, String name) {
        this.layout = layout;
        this.name = name;
    }

    /**
     * Builds the tree; with a parent, the root is added to it. Every named view's id goes into ids.
     */
    public View create(Context context, ViewGroup parent, HashMap<String, Integer> ids) throws Exception {
        return build(context, layout, parent, ids);
    }

    private View build(Context context, JSONObject json, ViewGroup parent, HashMap<String, Integer> ids) throws Exception {
        View view = newView(context, json.getString("widget"));
        ViewGroup.MarginLayoutParams params = parent instanceof LinearLayout
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : parent instanceof FrameLayout
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        JSONArray properties = json.optJSONArray("properties");
        for (int i = 0; properties != null && i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            String key = property.getString("name");
            // Each property's type entry, which json2view reads to decide how to parse the value,
            // is ignored in this stub. The value is always turned into a string, and its kind is
            // guessed from the text itself by toInt, dimension and the setter search further down.
            String value = String.valueOf(property.get("value"));
            if (key.equals("id")) {
                String viewName = value.replaceFirst("^@\\+?id/", "");
                Integer id = viewIds.get(viewName);
                if (id == null)
                    viewIds.put(viewName, id = View.generateViewId());
                view.setId(id);
                ids.put(viewName, id);
            } else if (key.startsWith("layout_"))
                setLayoutParam(context, params, key, value);
            else
                setProperty(context, view, key, value);
        }

        if (parent != null)
            parent.addView(view, params);
        else
            view.setLayoutParams(params);

        JSONArray children = json.optJSONArray("views");
        for (int i = 0; children != null && i < children.length(); i++) {
            if (!(view instanceof ViewGroup))
                throw new IllegalArgumentException(json.getString("widget") + " can't have views" + where());
            build(context, children.getJSONObject(i), (ViewGroup) view, ids);
        }
        return view;
    }

    private View newView(Context context, String widget) throws Exception {
        Class<?> type = null;
        for (String prefix : widget.contains(".") ? new String[]{""} : PACKAGES) {
            try {
                type = Class.forName(prefix + widget);
                break;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        if (type == null || !View.class.isAssignableFrom(type))
            throw new IllegalArgumentException("Unknown widget " + widget + where());
        try {
            return (View) type.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            return (View) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, null);
        }
    }

    private void setLayoutParam(Context context, ViewGroup.MarginLayoutParams params, String key, String value) {
        switch (key) {
            case "layout_width":
                params.width = toInt(context, value);
                break;
            case "layout_height":
                params.height = toInt(context, value);
                break;
            case "layout_weight":
                if (params instanceof LinearLayout.LayoutParams)
                    ((LinearLayout.LayoutParams) params).weight = Float.parseFloat(value);
                break;
            case "layout_gravity":
                if (params instanceof LinearLayout.LayoutParams)
                    ((LinearLayout.LayoutParams) params).gravity = toInt(context, value);
                else if (params instanceof FrameLayout.LayoutParams)
                    ((FrameLayout.LayoutParams) params).gravity = toInt(context, value);
                break;
            case "layout_margin":
                int margin = toInt(context, value);
                params.setMargins(margin, margin, margin, margin);
                break;
            case "layout_marginLeft":
                params.leftMargin = toInt(context, value);
                break;
            case "layout_marginTop":
                params.topMargin = toInt(context, value);
                break;
            case "layout_marginRight":
                params.rightMargin = toInt(context, value);
                break;
            case "layout_marginBottom":
                params.bottomMargin = toInt(context, value);
                break;
            default:
                throw new IllegalArgumentException("Unknown property " + key + where());
        }
    }

    private void setProperty(Context context, View view, String key, String value) throws Exception {
        switch (key) {
            case "padding":
                int padding = toInt(context, value);
                view.setPadding(padding, padding, padding, padding);
                return;
            case "paddingLeft":
                view.setPadding(toInt(context, value), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                return;
            case "paddingTop":
                view.setPadding(view.getPaddingLeft(), toInt(context, value), view.getPaddingRight(), view.getPaddingBottom());
                return;
            case "paddingRight":
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), toInt(context, value), view.getPaddingBottom());
                return;
            case "paddingBottom":
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), toInt(context, value));
                return;
            case "textSize":
                // A bare number is in sp, as in TextView.setTextSize(float).
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, value.matches("[0-9.]+")
                        ? dimension(context, value + "sp") : dimension(context, value));
                return;
            case "textStyle":
                ((TextView) view).setTypeface(((TextView) view).getTypeface(), toInt(context, value));
                return;
            case "background":
                if (value.startsWith("@"))
                    view.setBackgroundResource(toInt(context, value));
                else
                    view.setBackgroundColor(toInt(context, value));
                return;
            case "src":
                ((ImageView) view).setImageResource(toInt(context, value));
                return;
        }

        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Class<?> type : SETTER_TYPES) {
            Method method;
            try {
                method = view.getClass().getMethod(setter, type);
            } catch (NoSuchMethodException e) {
                continue;
            }
            Object argument;
            try {
                argument = type == int.class ? (Object) toInt(context, value)
                        : type == float.class ? (Object) (value.matches(".*[a-z]") ? dimension(context, value) : Float.parseFloat(value))
                        : type == boolean.class ? (Object) parseBoolean(value)
                        : value;
            } catch (RuntimeException e) {
                continue;
            }
            method.invoke(view, argument);
            return;
        }
        throw new IllegalArgumentException("Unknown property " + key + " = " + value + " of " + view.getClass().getSimpleName() + where());
    }

    private static boolean parseBoolean(String value) {
        if (!value.equals("true") && !value.equals("false"))
            throw new IllegalArgumentException(value);
        return value.equals("true");
    }

    private static int toInt(Context context, String value) {
        value = value.trim();
        if (value.contains("|")) {
            int result = 0;
            for (String part : value.split("\\|"))
                result |= toInt(context, part);
            return result;
        }
        if (value.startsWith("#"))
            return Color.parseColor(value);
        if (value.startsWith("@")) {
            boolean system = value.startsWith("@android:");
            String[] typeName = value.substring(system ? 9 : 1).split("/", 2);
            int id = context.getResources().getIdentifier(typeName[1], typeName[0], system ? "android" : context.getPackageName());
            if (id == 0)
                throw new IllegalArgumentException("No resource " + value);
            return id;
        }
        if (value.matches("-?[0-9.]+(dp|dip|sp|px)"))
            return Math.round(dimension(context, value));
        Integer constant = CONSTANTS.get(value.toLowerCase());
        return constant != null ? constant : Integer.decode(value);
    }

    private static float dimension(Context context, String value) {
        String number = value.replaceAll("[a-z]+$", "");
        String unit = value.substring(number.length());
        int type = unit.equals("px") ? TypedValue.COMPLEX_UNIT_PX
                : unit.equals("sp") ? TypedValue.COMPLEX_UNIT_SP
                : unit.equals("dp") || unit.equals("dip") ? TypedValue.COMPLEX_UNIT_DIP
                : -1;
        if (type < 0)
            throw new IllegalArgumentException("Not a dimension: " + value);
        return TypedValue.applyDimension(type, Float.parseFloat(number), context.getResources().getDisplayMetrics());
    }

    private String where() {
        return name != null ? " in " + name : "";
    }
}
