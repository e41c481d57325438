/*
 * Builds a table of white-text cells from a JSON array of row arrays, inside a horizontal scroll
 * view. Each setSource call replaces the previous table.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class TotalTable extends HorizontalScrollView {
    public TotalTable(@NonNull Context context) {
        super(context);
    }

    public TotalTable(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TotalTable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TotalTable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // source is a JSON array of rows, each row an array of cell texts
    public void setSource(String source) throws JSONException {
        // The source is parsed before the old views are removed, so malformed JSON throws
        // JSONException and leaves the current table in place.
        JSONArray json = new JSONArray(source);
        // The same padding, 5dp, is applied to all four sides of every cell.
        int p = Utils.dpToPx(5);
        removeAllViews();
        setBackgroundResource(R.drawable.table);
        TableLayout table = new TableLayout(getContext());
        // Rows may differ in length. TableLayout sizes its columns from the longest row.
        for (int r = 0; r < json.length(); r++) {
            TableRow row = new TableRow(getContext());
            JSONArray rowArr = json.getJSONArray(r);
            for (int c = 0; c < rowArr.length(); c++) {
                TextView col = new TextView(getContext());
                col.setBackgroundResource(R.drawable.table_cell);
                col.setText(rowArr.getString(c));
                col.setTextColor(Color.WHITE);
                col.setPadding(p, p, p, p);
                row.addView(col);
            }
            table.addView(row);
        }
        addView(table);
    }
}
