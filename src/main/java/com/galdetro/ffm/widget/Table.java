/*
 * Shows a list of Rhino NativeObject rows as an editable grid. The grid has a header strip of
 * column titles, a loading view, and a RecyclerView whose rows are built from Column definitions.
 * Callers pass columns to init, configure the table with the fluent setters, then call setData,
 * which wraps the array in a TableAdapter; the adapter builds one Row of TextCell or CustomCell
 * children per item and binds values by each column's dataIndex. One shared cursor
 * (selectedRowData, selectedRowId, selectedRowPosition, selectedCell and focusedCell) is read and
 * moved by filtering, cell focus and binding, and an OnCursorListener may veto each move. Cell
 * edits write straight back into the row object, rebind the row and notify the column and table
 * listeners; init must run before setData because view holders size their cells from the columns
 * array.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.avocarrot.json2view.DynamicView;
import com.galdetro.ffm.R;
import com.galdetro.ffm.adapters.FilterableAdapter;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.StickyHeaderViewManager;
import com.galdetro.ffm.common.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class Table extends LinearLayout {
    /**
     * Text of a checked CHECKBOX cell; getValue compares the cell text to this exact string, so a
     * box counts as checked only when its text is this constant.
     */
    public static final String CHECKMARK = "\u2713";
    /**
     * Default placeholder shown in empty BUTTON and DATE cells; getValue maps text equal to the
     * column's buttonText back to null, so the placeholder is never stored as data.
     */
    public static final String BUTTONTEXT = "\u2022\u2022\u2022";
    /**
     * Kept apart from getContext because the inner cells are built with it and getFragmentManager
     * unwraps it to reach the activity.
     */
    private final Context context;
    private final LinearLayout header;
    private final Loading progress;
    private final RecyclerView table;
    /**
     * Written by setHeaderColor and copied into a sticky Row's background paint when that Row is
     * constructed, so only rows created after the call use the new colour.
     */
    protected int headerColor;
    /**
     * Base text size for every TextCell; setHighlight starts from this value each time, so the
     * enlarged size of a highlighted row never compounds.
     */
    private int defaultCellTextSize = 12;
    private int defaultPadding = Utils.dpToPx(5);
    private OnUpdateListener updateListener;
    /**
     * Name of the row property that holds the row id; TableAdapter.getItemId parses it as a long,
     * so every row must carry a numeric value under this key.
     */
    private String key;
    /**
     * Row property that groups rows under sticky titles; null turns the sticky title, the title
     * band in rows and the item decoration off.
     */
    private String stickyDataIndex;
    /**
     * Row property holding a colour string for the whole row, parsed with Color.parseColor in
     * bind; null leaves row backgrounds alone.
     */
    private String color;
    /**
     * The cell currently drawn as focused; focusInternal sets it and unfocus clears it only if the
     * cell being unfocused is this one.
     */
    private Cell focusedCell = null;
    private Column[] columns;
    private Filter filter;
    /**
     * Together with the next two fields, the cursor: stable id, adapter position and column index
     * of the selection. filter and TextCell.focus always write them together, and bind reads them
     * to decide which cell looks focused.
     */
    private long selectedRowId;
    private int selectedRowPosition;
    private int selectedCell;
    private boolean readOnly;
    /**
     * Compared by identity (==) in bind and setBackgroundColor, so a row counts as selected only
     * while the adapter holds this very object; an equal copy does not match.
     */
    private NativeObject selectedRowData;
    /**
     * Blocks further clicks while a column click listener is being handled; onClick clears it and
     * sets it back at once or after a one second delay, depending on the listener's result.
     */
    private boolean clickEnabled = true;
    private OnCursorListener cursorChangeListener;
    private OnTableLongClickListener longClickListener;
    /**
     * Shared by every TextCell. A long press first focuses the first focusable, enabled cell of
     * the pressed row, then lets the table's long click listener decide whether the press is
     * consumed; with no listener it returns false.
     */
    private final View.OnLongClickListener onLongClickListener = v -> {
        Row row = ((Cell) v).getRow();
        row.focus();
        return longClickListener != null && longClickListener.onLongClick(Table.this, row);
    };
    private StickyHeaderViewManager<NativeObject> stickyHeaderViewManager;

    /**
     * Stacks three children vertically: the header strip, the loading view and the list. The last
     * two both fill the parent, and setLoading shows exactly one of them.
     */
    public Table(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progress = new Loading(context);
        addView(progress, layoutParams);

        // The inflated layout holds both the list and a TextView that serves as the floating
        // sticky title over it.
        View view = View.inflate(context, R.layout.recycler_view, null);
        table = view.findViewById(R.id.list);
        table.setLayoutManager(new LinearLayoutManager(context));

        Class<NativeObject> type = NativeObject.class;
        TextView header = view.findViewById(R.id.header);
        // The manager calls this with the item it considers current; items without the
        // stickyDataIndex property leave the previous title text in place.
        stickyHeaderViewManager = new StickyHeaderViewManager<>(header, table, type, item -> {
            if (item.has(stickyDataIndex, item))
                header.setText(item.get(stickyDataIndex, item).toString());
        });
        addView(view, layoutParams);
    }

    public void setOnCursorChangeListener(OnCursorListener cursorChangeListener) {
        this.cursorChangeListener = cursorChangeListener;
    }

    public void setOnUpdateListener(OnUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void setOnLongClickListener(OnTableLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Read-only mode makes more columns focusable (see getFocusable), turns a click into focus
     * plus tooltip display, and hides the placeholders in empty BUTTON and DATE cells.
     */
    public Table setReadOnly(boolean state) {
        readOnly = state;
        return this;
    }

    /**
     * Builds the header strip and fixes the column array. Null entries are skipped completely, so
     * header child i, columns[i] and cell id i in every row all refer to the same column.
     */
    public void init(List<Column> columns) {
        List<Column> cols = new ArrayList<>();
        for (final Column column : columns) {
            if (column == null) continue;
            // prepare runs before the title is read, so a column given only a string resource
            // already has its title text here.
            cols.add(column.prepare(context));
            final TextView textView = new TextView(context);
            textView.setText(column.title);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(column.gravity);
            // Centred titles get no side padding; other alignments get the same defaultPadding
            // that cells use, so header text lines up with cell text.
            if (column.gravity != Gravity.CENTER) {
                textView.setPadding(defaultPadding, 0, defaultPadding, 0);
            }
            // Hidden columns keep a header child set to GONE, which keeps header indices in step
            // with the columns array while matching the hidden cells in rows.
            if (column.type == Column.Type.HIDDEN) textView.setVisibility(GONE);
            // Only sortable columns or columns with a header listener respond to clicks; the
            // header listener always runs before any sorting.
            if (column.canSort || column.headerClickListener != null) {
                textView.setOnClickListener(v -> {
                    if (column.headerClickListener != null) {
                        column.headerClickListener.onHeaderClick(this, column);
                    }
                    if (column.canSort) {
                        // Toggles between 1 and -1; from the initial 0 the first click gives 1 and
                        // the arrow marker with it, the second gives -1. The title is rebuilt from
                        // column.title each time, so the marker never piles up; other columns'
                        // headers are not touched.
                        column.sort = column.sort == 1 ? -1 : 1;
                        String postfix = column.sort == 1 ? " \u2193" : " \u2191";
                        textView.setText(column.title.concat(postfix));
                        // Passes this column's dataIndex and the new direction to the adapter,
                        // which then reorders its rows.
                        getAdapter().sort(column.dataIndex, column.sort);
                    }
                });
            }

            // Zero width with the column weight gives each header the same share of the width as
            // the cells below it, since rows use the same weights.
            header.addView(textView, new LayoutParams(0, LayoutParams.MATCH_PARENT, column.weight));
        }
        // From here on, indices into this array are the column indices used by cells, getColumn
        // and selectedCell.
        this.columns = cols.toArray(new Column[cols.size()]);
    }

    public Table setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * Read by setData and by onCreateViewHolder, so it has to be set before data is given for rows
     * to get titles.
     */
    public Table setStickyHeader(String stickyHeader) {
        stickyDataIndex = stickyHeader;
        return this;
    }

    public Table setColor(String color) {
        this.color = color;
        return this;
    }

    public void setTextSize(int textSize) {
        defaultCellTextSize = textSize;
    }

    public void showHeader(boolean show) {
        header.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Colours the loading view, the header and, through headerColor, the title bands of sticky
     * rows created later.
     */
    public void setHeaderColor(int backgroundColor) {
        progress.setBackgroundColor(Color.TRANSPARENT);
        progress.setColor(backgroundColor);
        header.setBackgroundColor(backgroundColor);
        headerColor = backgroundColor;
    }

    public Table setLoading(boolean state) {
        progress.setVisibility(state ? VISIBLE : GONE);
        table.setVisibility(state ? GONE : VISIBLE);
        return this;
    }

    /**
     * Re-seats the cursor after the shown rows change. The old selection stays if its object is
     * still shown; otherwise the first row is picked, always with the first focusable column.
     */
    public void filter() {
        final TableAdapter adapter = getAdapter();
        if (adapter == null) return;

        if (adapter.getItemCount() > 0) {
            // indexOf uses equals; if the selected row was filtered out, -1 becomes position 0.
            // For example, with the old row gone and three rows left, the cursor moves to the top
            // row.
            int position = adapter.getData().indexOf(selectedRowData);
            position = position == -1 ? 0 : position;

            // Stays -1 when no column is focusable; getColumn turns -1 into null for the listener.
            int cell = -1;
            for (int i = 0; i < columns.length; ++i) {
                if (getFocusable(columns[i])) {
                    cell = i;
                    break;
                }
            }

            if (cursorChangeListener != null) {
                // The listener sees the proposed row and column, a null cell, the previously
                // selected row and the focused cell.
                boolean canChange = cursorChangeListener.onCursor(adapter.getItem(position),
                        getColumn(cell), null, selectedRowData, focusedCell);

                // A false result keeps the whole old cursor and skips scrolling.
                if (!canChange) return;
            }
            selectedRowData = adapter.getItem(position);
            selectedRowId = adapter.getItemId(position);
            selectedRowPosition = position;
            selectedCell = cell;
            // Scrolls only; bind applies the focused look when the rows are drawn.
            scrollToPosition(position);
        } else {
            // With no rows left the cursor is reset; the listener is told about the empty
            // selection, and its result is ignored.
            selectedRowId = 0L;
            selectedRowPosition = 0;
            selectedCell = 0;

            if (cursorChangeListener != null)
                cursorChangeListener.onCursor(null, null, null, selectedRowData, focusedCell);
            selectedRowData = null;
        }
    }

    public NativeArray getData() {
        return getData(false);
    }

    /**
     * With applyFilter true returns the rows currently shown, filtered and sorted; with false
     * returns the full original list. Each call builds a new NativeArray from a copied element
     * array, but the row objects inside are the same instances the adapter holds.
     */
    public NativeArray getData(boolean applyFilter) {
        List<NativeObject> data = applyFilter ? getAdapter().getData() : getAdapter().getOriginalData();
        NativeArray nativeArray = new NativeArray(data.toArray());
        nativeArray.exportAsJSClass(26, null, false);
        return nativeArray;
    }

    @SuppressWarnings("unchecked")
    public TableAdapter getAdapter() {
        return (TableAdapter) table.getAdapter();
    }

    /**
     * Selects the first row, or nothing when the array is empty.
     */
    public TableAdapter setData(final NativeArray nativeArray) {
        return setData(nativeArray, 0);
    }

    /**
     * Replaces the adapter completely. The filter is pointed at the new adapter first, so the
     * filter pass below works on the new data. position names the row to select at first; if
     * getItem throws IndexOutOfBoundsException, as for an empty array, nothing is selected.
     */
    public TableAdapter setData(final NativeArray nativeArray, final int position) {
        TableAdapter adapter = new TableAdapter(nativeArray);
        if (filter != null) filter.setAdapter(adapter);
        try {
            selectedRowData = adapter.getItem(position);
        } catch (IndexOutOfBoundsException ignored) {
            selectedRowData = null;
        }
        table.setAdapter(adapter);

        // Only with a filter set is the cursor re-seated through filter(), which may move the
        // selection to the first shown row and notify the cursor listener.
        if (filter != null) filter();

        // Drops the first item decoration, so a decoration added by an earlier setData call is
        // replaced rather than stacked.
        if (table.getItemDecorationCount() > 0) table.removeItemDecorationAt(0);
        if (stickyDataIndex != null) {
            stickyHeaderViewManager.attach(adapter);
            table.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect,
                                           @NonNull View view,
                                           @NonNull RecyclerView parent,
                                           @NonNull RecyclerView.State state) {
                    // Shows a row's title only where the group changes: on the first row, or where
                    // the stickyDataIndex value, compared as a string with nulls allowed, differs
                    // from the row above. Values A, A, B give titles on rows 0 and 2. No offset is
                    // set here; Row.draw makes room for the title.
                    final int position = parent.getChildAdapterPosition(view);
                    ((Row) view).showTitle(position == 0 ||
                            !StringUtils.equals(Objects.toString(adapter.getData().get(position).get(stickyDataIndex), null),
                                    Objects.toString(adapter.getData().get(position - 1).get(stickyDataIndex), null))
                    );
                }
            });
        }
        return adapter;
    }

    public Table setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * The context is either the activity itself or a ContextWrapper whose base context is that
     * activity.
     */
    public FragmentManager getFragmentManager() {
        return context instanceof AppCompatActivity ? ((AppCompatActivity) context).getSupportFragmentManager() :
                ((AppCompatActivity) ((ContextWrapper) context).getBaseContext()).getSupportFragmentManager();
    }

    /**
     * A holder exists only for rows that are laid out, so positions outside the visible area
     * return null.
     */
    public Row getRowAtPosition(int position) {
        RecyclerView.ViewHolder viewHolder = table.findViewHolderForAdapterPosition(position);
        return viewHolder == null ? null : (Row) viewHolder.itemView;
    }

    public NativeObject getSelectedData() {
        return selectedRowData;
    }

    /**
     * Looks the row up by stable id rather than by position, so it still finds the selected row
     * after the list is reordered; it returns null while that row is off screen.
     */
    public Row getFocusedRow() {
        RecyclerView.ViewHolder viewHolder = table.findViewHolderForItemId(selectedRowId);
        return viewHolder == null ? null : (Row) viewHolder.itemView;
    }

    public Cell getFocusedCell() {
        Row row = getFocusedRow();
        return row == null ? null : row.getCell(selectedCell);
    }

    /**
     * Moves right among focusable, enabled cells of the same navigation group. Past the last one
     * it focuses the leftmost matching cell of the next shown row. It needs a focused cell on
     * screen to start from.
     */
    public void focusNext() {
        Cell cell = getFocusedCell();
        Cell nextCell = cell.getNextCell();
        if (nextCell == null) {
            Row row = cell.getDownerRow();
            // reversed false scans from the left, and the current column's navigation group limits
            // which cells may take focus.
            if (row != null) row.focus(false, cell.getColumn().navigation);
        } else {
            nextCell.focus(true);
        }
    }

    /**
     * Mirror of focusNext: moves left, then wraps to the rightmost matching cell of the previous
     * shown row.
     */
    public void focusPrev() {
        Cell cell = getFocusedCell();
        Cell prevCell = cell.getPrevCell();
        if (prevCell == null) {
            Row row = cell.getUpperRow();
            if (row != null) row.focus(true, cell.getColumn().navigation);
        } else {
            prevCell.focus(true);
        }
    }

    /**
     * position is a child index among the rows currently attached to the RecyclerView, not an
     * adapter position.
     */
    public Row getRow(int position) {
        return (Row) table.getChildAt(position);
    }

    public Cell getCell(int rowPosition, int columnPosition) {
        return (Cell) getRow(rowPosition).getChildAt(columnPosition);
    }

    /**
     * -1 is the no-column value produced by filter() when nothing is focusable.
     */
    public Column getColumn(int columnPosition) {
        if (columnPosition == -1) return null;
        return columns[columnPosition];
    }

    public void scrollToRow(Row row) {
        scrollToPosition(table.getChildAdapterPosition(row));
    }

    public void scrollToPosition(final int position) {
        scrollToPosition(position, null);
    }

    /**
     * Posted to the list so it runs after pending layout. If the row is laid out, it
     * smooth-scrolls so the row's centre meets the list's centre. Otherwise it jumps with an
     * offset. The callback runs right after the scroll starts, not when a smooth scroll ends.
     */
    @SuppressWarnings("ConstantConditions")
    public void scrollToPosition(final int position, final Runnable endCallback) {
        table.post(() -> {
            if (table.getLayoutManager().findViewByPosition(position) != null) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Returns box centre minus view centre. With a box of 0..1000 and a view
                        // of 100..200, this gives 500 - 150 = 350, so the view moves 350 px down
                        // until its centre sits at 500.
                        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel: at 440 dpi, 500 / 440 ≈ 1.14 ms, so faster
                        // screens with higher density scroll at a similar physical speed.
                        return 500f / displayMetrics.densityDpi;
                    }
                };

                smoothScroller.setTargetPosition(position);
                table.getLayoutManager().startSmoothScroll(smoothScroller);
            } else {
                // Puts the row's top slightly above the middle. A 1200 px tall list and a 30 px
                // result from dpToPx give 600 - 30 = 570 px from the top.
                int height = table.getHeight() / 2 - Utils.dpToPx(10);
                ((LinearLayoutManager) table.getLayoutManager())
                        .scrollToPositionWithOffset(position, height);
            }
            if (endCallback != null) endCallback.run();
        });
    }

    public void scrollToCurrent(final Runnable runnable) {
        scrollToPosition(selectedRowPosition, runnable);
    }

    public void scrollToCurrent() {
        scrollToPosition(selectedRowPosition);
    }

    public int getSelectedPosition() {
        return selectedRowPosition;
    }

    public long getSelectedRowId() {
        return selectedRowId;
    }

    /**
     * Tells the listener about the current cursor again with no cell, old row or previous cell;
     * the listener's result is ignored.
     */
    public void performChange() {
        if (cursorChangeListener != null)
            cursorChangeListener.onCursor(selectedRowData, getColumn(selectedCell),
                    null, null, null);
    }

    /**
     * readOnly makes every column focusable except HIDDEN and CUSTOM, so a read-only table can
     * move its cursor over STATIC columns as well.
     */
    private boolean getFocusable(final Column column) {
        return (column.focusable || readOnly) && column.type != Column.Type.HIDDEN
                && column.type != Column.Type.CUSTOM;
    }

    /**
     * For each column, a clear listener takes over completely. Otherwise, data-bearing types lose
     * both their value and their tooltip property. STATIC and CUSTOM columns without a listener
     * keep their data.
     */
    public void clearData(NativeObject rowData) {
        for (Column column : columns) {
            Column.Type type = column.type;
            if (column.clearDataListener != null)
                column.clearDataListener.onClearData(this, column, rowData);
            else if (type == Column.Type.CHECKBOX || type == Column.Type.NUMBER ||
                    type == Column.Type.FLOAT || type == Column.Type.BUTTON ||
                    type == Column.Type.COMBOBOX || type == Column.Type.HIDDEN ||
                    type == Column.Type.DATE) {
                clearValue(column.dataIndex, rowData);
                if (column.tooltip != null) clearValue(column.tooltip, rowData);
            }
        }
    }

    /**
     * Copies only the data-bearing types, the same set clearData clears; tooltip properties and
     * clear listeners are not involved.
     */
    public void copyData(NativeObject fromRowData, NativeObject toRowData) {
        for (Column column : columns) {
            Column.Type type = column.type;
            if (type == Column.Type.CHECKBOX || type == Column.Type.NUMBER || type == Column.Type.FLOAT
                    || type == Column.Type.BUTTON || type == Column.Type.COMBOBOX || type == Column.Type.HIDDEN
                    || type == Column.Type.DATE) {
                setValue(column.dataIndex, toRowData, getValue(column.dataIndex, fromRowData));
            }
        }
    }

    /**
     * True as soon as one data-bearing column has a filled value. HIDDEN columns are not checked
     * here, unlike in clearData and copyData, and columns marked excludeFromFilled are skipped.
     */
    public boolean isFilledData(NativeObject rowData) {
        for (Column column : columns) {
            Column.Type type = column.type;
            if (column.excludeFromFilled) continue;
            if (type == Column.Type.CHECKBOX || type == Column.Type.NUMBER
                    || type == Column.Type.FLOAT || type == Column.Type.BUTTON
                    || type == Column.Type.COMBOBOX || type == Column.Type.DATE) {
                if (isFilled(getValue(column.dataIndex, rowData))) return true;
            }
        }
        return false;
    }

    /**
     * A value whose text form is the string null counts as empty just like a Java null.
     */
    private static boolean isFilled(Object value) {
        return value != null && !value.toString().equals("null");
    }

    /**
     * Supports one level of nesting: "a.b" writes property b of object a and creates a when it is
     * missing. Only the first dot splits, so "a.b.c" writes the key "b.c" into a.
     */
    @SuppressWarnings("ConstantConditions")
    private static void setValue(String dataIndex, NativeObject rowData, Object value) {
        int delimiter = dataIndex.indexOf(".");
        if (delimiter != -1) {
            String subdataIndex = dataIndex.substring(0, delimiter);
            NativeObject jo;
            if (rowData.has(subdataIndex, rowData)) {
                // An existing property under the prefix has to be a NativeObject for the cast to
                // succeed.
                jo = (NativeObject) rowData.get(subdataIndex);
            } else {
                jo = new NativeObject();
                rowData.put(subdataIndex, rowData, jo);
            }
            jo.put(dataIndex.substring(delimiter + 1), jo, value);

        } else {
            rowData.put(dataIndex, rowData, value);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static Object getValue(String dataIndex, NativeObject rowData) {
        int delimiter = dataIndex.indexOf(".");
        if (delimiter != -1) {
            String subdataIndex = dataIndex.substring(0, delimiter);
            if (rowData.has(subdataIndex, rowData)) {
                NativeObject jo = (NativeObject) rowData.get(subdataIndex);
                return jo.get(dataIndex.substring(delimiter + 1));
            } else {
                return null;
            }
        } else {
            return rowData.get(dataIndex);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static void clearValue(String dataIndex, NativeObject rowData) {
        int delimiter = dataIndex.indexOf(".");
        if (delimiter != -1) {
            String subdataIndex = dataIndex.substring(0, delimiter);
            if (rowData.has(subdataIndex, rowData)) {
                NativeObject jo = (NativeObject) rowData.get(subdataIndex);
                jo.remove(dataIndex.substring(delimiter + 1));
            }
        } else {
            rowData.remove(dataIndex);
        }
    }

    public interface OnUpdateListener {
        void onUpdate();
    }

    /**
     * The result decides the click feedback in TextCell.onClick: true locks clicks for one second
     * with no animation, false makes the cell blink and unlocks clicks at once.
     */
    public interface OnCellClickListener {
        boolean onClick(Table table, Cell cell, NativeObject rowData);
    }

    /**
     * Called after every value write in a cell; the cells ignore the returned flag.
     */
    public interface OnValueChangeListener {
        boolean onChange(Table table, Table.Cell cell);
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(Table table, Column column);
    }

    public interface OnClearDataListener {
        void onClearData(Table table, Column column, NativeObject rowData);
    }

    /**
     * TextCells pass a null layout; CustomCells pass their DynamicLayout so the listener can fill
     * the custom views.
     */
    public interface OnDataBindListener {
        void onDataBind(Cell cell, NativeObject rowData, DynamicLayout dynamicLayout);
    }

    /**
     * Asked before the cursor moves, with the proposed row, column and cell (null when called from
     * filter), the old selected row and the cell focused before. Returning false cancels the move
     * in filter and TextCell.focus; performChange and the empty-data case ignore the result.
     */
    public interface OnCursorListener {
        boolean onCursor(NativeObject rowData, Column column, Cell cell, NativeObject old, Cell lastCellFocused);
    }

    public interface OnTableLongClickListener {
        boolean onLongClick(Table table, Row row);
    }

    public interface Cell {
        Row getRow();

        Column getColumn();

        void unfocus();

        /**
         * Focuses without forcing, so BUTTON and CHECKBOX cells focused this way do not scroll
         * their row into view.
         */
        default Cell focus() {
            return focus(false);
        }

        Cell focus(boolean scroll);

        void unfocusInternal();

        void focusInternal();

        Object getValue();

        void setValue(String value);

        void setTooltipValue(String value);

        CharSequence getText();

        boolean hasValue();

        void setText(final CharSequence text);

        Row getUpperRow();

        Row getDownerRow();

        Cell getNextCell();

        Cell getPrevCell();

        void onDataBind(NativeObject rowData);

        void appendValue(String ch);

        boolean isEnabled();

        void setEnabled(boolean state);

        void invalidate();
    }

    /**
     * A column definition: dataIndex, type and weight are fixed, and the other settings are set
     * through fluent setters. One instance is shared by the header, every cell in that column and
     * sorting, so sort changes with header clicks.
     */
    public static class Column {
        protected final String dataIndex;
        protected final Type type;
        protected final float weight;
        protected int resTitle;
        protected String title;
        protected boolean focusable;
        protected String layout;
        protected String buttonText = Table.BUTTONTEXT;
        protected String tooltip;
        protected int gravity;
        protected boolean canSort;
        /**
         * 0 means unsorted, 1 ascending and -1 descending, toggled by header clicks.
         */
        protected int sort = 0;
        /**
         * Navigation group number; next and previous cell movement only lands on cells whose
         * column has the same number.
         */
        protected int navigation;
        /**
         * 0 keeps the cells' default black text; any other value is applied when cells are built.
         */
        protected int textColor;
        protected int textSize;
        protected ColumnDecorator columnDecorator;
        protected OnValueChangeListener columnsChangeListener;
        protected OnCellClickListener columnsClickListener;
        protected OnClearDataListener clearDataListener;
        protected OnDataBindListener dataBindListener;
        protected OnHeaderClickListener headerClickListener;
        protected boolean excludeFromFilled;
        /**
         * Used to show DATE values, which are stored as epoch seconds, to parse them back, and to
         * parse minDate and maxDate, so all of these follow one pattern.
         */
        private SimpleDateFormat formatterDate = new SimpleDateFormat("dd.MM.yyyy",
                Locale.getDefault());
        private String minDate;
        private String maxDate;

        /**
         * STATIC and HIDDEN columns start out not focusable; every other type starts focusable.
         */
        public Column(final String dataIndex, final Type type, final float weight,
                      final String title) {
            this.dataIndex = dataIndex;
            this.type = type;
            this.weight = weight;
            this.title = title;
            this.gravity = Gravity.CENTER;
            this.canSort = false;
            this.focusable = type != Type.HIDDEN && type != Type.STATIC;
            this.navigation = 0;
        }

        /**
         * The title text stays null until prepare resolves the resource in init.
         */
        public Column(final String dataIndex, final Type type, final float weight,
                      final int resTitle) {
            this.dataIndex = dataIndex;
            this.type = type;
            this.weight = weight;
            this.resTitle = resTitle;
            this.gravity = Gravity.CENTER;
            this.canSort = false;
            this.focusable = type != Type.HIDDEN && type != Type.STATIC;
            this.navigation = 0;
        }

        public Column setCanSort(final boolean canSort) {
            this.canSort = canSort;
            return this;
        }

        public Column setGravity(final int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Column setFocusable(final boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        /**
         * Assigns the navigation group and returns the column for chaining.
         */
        public Column getNavigation(final int index) {
            this.navigation = index;
            return this;
        }

        public Column setDecorator(final ColumnDecorator decorator) {
            columnDecorator = decorator;
            return this;
        }

        public Column setOnHeaderClickListener(final OnHeaderClickListener listener) {
            headerClickListener = listener;
            return this;
        }

        public Column setOnCellClickListener(final OnCellClickListener listener) {
            columnsClickListener = listener;
            return this;
        }

        public Column setOnClearDataListener(final OnClearDataListener listener) {
            clearDataListener = listener;
            return this;
        }

        public Column setOnValueChangeListener(final OnValueChangeListener listener) {
            columnsChangeListener = listener;
            return this;
        }

        public Column setLayout(final String layout) {
            this.layout = layout;
            return this;
        }

        public Column setOnDataBindListener(final OnDataBindListener listener) {
            dataBindListener = listener;
            return this;
        }

        public Column setButtonText(final String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Column setExcludeFromFilled(final boolean exclude) {
            this.excludeFromFilled = exclude;
            return this;
        }

        /**
         * Parsed on each call; view holders call it once per CUSTOM column while building a row.
         */
        public DynamicView getJsonLayout() throws Exception {
            return Utils.getLayout(this.layout);
        }

        public Type getType() {
            return type;
        }

        public String getDataIndex() {
            return dataIndex;
        }

        public Column setTooltip(final String tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * An explicit title string wins; the resource is only looked up when no title was given.
         */
        Column prepare(final Context context) {
            if (title == null && resTitle != 0) title = context.getString(resTitle);
            return this;
        }

        /**
         * Replaces the pattern for display, parsing, minDate and maxDate together.
         */
        public Column setFormatDate(final String format) {
            this.formatterDate = new SimpleDateFormat(format, Locale.getDefault());
            return this;
        }

        /**
         * Parsed with formatterDate only when the date picker opens; text that fails to parse ends
         * in onClick's catch, and no picker is shown.
         */
        public Column setMinDate(final String minDate) {
            this.minDate = minDate;
            return this;
        }

        public Column setMaxDate(final String maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public interface ColumnDecorator {
            String decorate(NativeObject row);
        }

        public enum Type {
            STATIC,
            CHECKBOX,
            NUMBER,
            FLOAT,
            BUTTON,
            COMBOBOX,
            CUSTOM,
            HIDDEN,
            DATE
        }

    }

    /**
     * One list item: a horizontal strip with one cell per column, in column order, whose tag holds
     * the bound row object. With sticky titles on, it draws its own title band above the cells.
     */
    public class Row extends LinearLayout {
        private String title;
        private boolean showTitle = true;
        private Paint paintText;
        private Paint paintBackground;

        /**
         * Paints exist only for sticky rows, and the background paint takes headerColor as it is
         * at construction time.
         */
        public Row(Context context, boolean sticky) {
            super(context);
            setFocusable(true);
            if (sticky) {
                setWillNotDraw(false);
                paintText = new Paint();
                paintText.setStyle(Paint.Style.FILL);
                paintText.setColor(Color.WHITE);
                paintText.setAntiAlias(true);
                paintText.setTextSize(Utils.dpToPx(14));
                paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paintBackground = new Paint();
                paintBackground.setColor(headerColor);
                paintBackground.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Makes room for the title by setting top padding during draw, then paints the band and
         * the centred title before the children draw. Band height is -top + descent + 2 * padding;
         * for example top -38, descent 10 and padding 15 give 38 + 10 + 30 = 78 px.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public void draw(Canvas canvas) {
            if (title != null && showTitle) {
                final Paint.FontMetricsInt fontMetricsInt = paintText.getFontMetricsInt();
                final float textWidth = paintText.measureText(title);
                int viewTop = -fontMetricsInt.top +
                        ((int) paintText.descent()) + defaultPadding * 2;
                setPadding(0, viewTop, 0, 0);
                Rect backgourndRect = new Rect(0, 0, getWidth(), viewTop);
                canvas.drawRect(backgourndRect, paintBackground);
                canvas.drawText(title, getWidth() / 2 - textWidth / 2, -fontMetricsInt.top +
                        defaultPadding, paintText);
            } else
                setPadding(0, 0, 0, 0);
            // Rows without a title, or whose title is hidden by the decoration, fall through to
            // zero padding so recycled rows lose the band.
            super.draw(canvas);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void showTitle(boolean show) {
            showTitle = show;
        }

        public Cell getCell(int position) {
            return (Cell) getChildAt(position);
        }

        @SuppressWarnings("ConstantConditions")
        public Cell getCell(String dataIndex) {
            for (int i = 0; i < columns.length; ++i) {
                if (columns[i].dataIndex.equals(dataIndex))
                    return getCell(i);
            }
            return null;
        }

        public void unfocus() {

        }

        public Cell focus() {
            return focus(false, null);
        }

        /**
         * Scans cells from the left, or from the right when reversed, and breaks at the first one
         * that is focusable and enabled. A non-null navigation limits the candidates to that
         * group.
         */
        public Cell focus(final boolean reversed, Integer navigation) {
            Cell cell = null;
            if (reversed) {
                for (int i = columns.length - 1; i >= 0; --i) {
                    cell = getCell(i);
                    if (navigation == null || navigation == cell.getColumn().navigation) {
                        if (Table.this.getFocusable(cell.getColumn()) && cell.isEnabled())
                            break;
                        cell = null;
                    }
                }
            } else {
                for (int i = 0; i < columns.length; ++i) {
                    cell = getCell(i);
                    if (navigation == null || navigation == cell.getColumn().navigation) {
                        if (Table.this.getFocusable(cell.getColumn()) && cell.isEnabled())
                            break;
                        cell = null;
                    }
                }
            }

            if (cell == null) return null;
            // Forced focus scrolls the row into view whatever the column type.
            return cell.focus(true);
        }

        @SuppressWarnings("unchecked")
        public NativeObject getData() {
            // The tag is set at the start of every bind, so it is the row object this Row
            // currently shows.
            return (NativeObject) getTag();
        }

        /**
         * The stable id the adapter computed from the key property.
         */
        public long getKey() {
            return table.getChildViewHolder(this).getItemId();
        }

        /**
         * CUSTOM columns are skipped because their cells are not TextCells.
         */
        public Row setTextSize(int textSize) {
            for (int i = 0; i < columns.length; ++i) {
                if (columns[i].type == Column.Type.CUSTOM) continue;
                ((TextCell) getCell(i)).setTextSize(textSize);
            }
            return this;
        }

        public void setTextTypeface(int textTypeface) {
            for (int i = 0; i < columns.length; ++i) {
                if (columns[i].type == Column.Type.CUSTOM) continue;
                ((TextCell) getCell(i)).setTypeface(null, textTypeface);
            }
        }

        /**
         * Bold and, when the font size preference is on, a third larger using integer division: 12
         * becomes 12 + 4 = 16 and 13 becomes 17. Turning highlight off goes back to
         * defaultCellTextSize.
         */
        public void setHighlight(boolean highlight) {
            setTextTypeface(highlight ? Typeface.BOLD : Typeface.NORMAL);
            int textSize = defaultCellTextSize;
            if (highlight && Preferences.Common.getIncreaseFontSize())
                textSize = textSize + textSize / 3;
            setTextSize(textSize);
        }

        /**
         * Zero width plus weight shares the row width the same way the header does.
         */
        public void addCell(Cell cell, float weight) {
            addView((View) cell, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,
                    weight));
        }

        /**
         * Runs every cell's data bind hook with the row object; called after each edit so
         * dependent cells can react to the new value.
         */
        public void dataBind() {
            for (int i = 0; i < columns.length; ++i)
                getCell(i).onDataBind(getData());
        }
    }

    /**
     * Cell for every column type except CUSTOM. The column type decides how the text turns into a
     * stored value in getValue, and how a click behaves. The cell is its own click listener.
     */
    public class TextCell extends TextView implements Cell, OnClickListener {
        /**
         * The colour the cell should show, kept so focus changes can rebuild the background with
         * it.
         */
        private int backgroundColor = Color.TRANSPARENT;
        /**
         * false right after focus, so the first appendValue replaces the old text instead of
         * appending to it.
         */
        private boolean edited = false;
        private final Path wrongPath = new Path();
        private final Paint wrongColor = new Paint();

        public TextCell() {
            super(Table.this.context);
            setBackgroundResource(R.drawable.cell);
            setTextSize(defaultCellTextSize);
            setTextColor(Color.BLACK);
            setOnClickListener(this);
        }

        /**
         * The child index equals the column index because the view holder adds exactly one cell
         * per column, in order.
         */
        public int getColumnIndex() {
            return getRow().indexOfChild(this);
        }

        public Column getColumn() {
            return columns[getColumnIndex()];
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public void setBackgroundColor(int color) {
            // The selected look is decided by row identity and column index, so the right drawable
            // is chosen even when a colour is set on a row that is not focused.
            boolean isSelectedCell = selectedRowData == getRow().getData() && selectedCell == getColumnIndex();
            backgroundColor = color;
            setBackgroundColor(isSelectedCell, color);
        }

        /**
         * Rebuilds the background from a mutated copy of the plain or selected drawable, so one
         * cell's colour does not change the shared drawable state. A selected cell shows the
         * colour as a 2dp stroke, with a fixed fallback colour when transparent; other cells are
         * filled with it. Layered backgrounds are left as they are.
         */
        public void setBackgroundColor(boolean isSelectedCell, int color) {
            if (getBackground() instanceof LayerDrawable) return;

            // Padding is saved and put back because setBackground can replace the view's padding
            // with the drawable's own.
            int dpFive = getPaddingLeft();
            int dpTop = getPaddingTop();
            int dpRight = getPaddingRight();
            int dpBottom = getPaddingBottom();
            GradientDrawable drawable;

            if (isSelectedCell) {
                drawable = (GradientDrawable) getResources().getDrawable(R.drawable.cell_selected).mutate();
                if (color != Color.TRANSPARENT) {
                    drawable.setStroke(Utils.dpToPx(2), color);
                } else {
                    drawable.setStroke(Utils.dpToPx(2), Color.parseColor("#4a919a"));
                }
            } else {
                drawable = (GradientDrawable) getResources().getDrawable(R.drawable.cell).mutate();
                if (color != Color.TRANSPARENT) {
                    drawable.setColor(color);
                } else {
                    drawable.setColor(Color.TRANSPARENT);
                }
            }

            setBackground(drawable);
            setPadding(dpFive, dpTop, dpRight, dpBottom);
        }

        /**
         * Disabled cells are filled light grey and enabled ones transparent; this replaces any
         * colour set earlier through setBackgroundColor.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            boolean isSelectedCell = selectedRowData == getRow().getData() && selectedCell == getColumnIndex();
            int color = enabled ? Color.TRANSPARENT : Color.LTGRAY;
            backgroundColor = color;
            setBackgroundColor(isSelectedCell, color);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            NativeArray wrong = (NativeArray) getRow().getData().get("Wrong");
            if (wrong != null) {
                if (wrong.contains(getColumn().dataIndex) || wrong.contains(getColumnIndex())) {
                    int size = Utils.dpToPx(10);
                    int width = getWidth();
                    wrongPath.reset();
                    wrongPath.moveTo(width - size, 0);
                    wrongPath.lineTo(width, 0);
                    wrongPath.lineTo(width, size);
                    wrongPath.lineTo(width - size, 0);
                    wrongPath.close();
                    wrongColor.setColor(Color.RED);
                    canvas.drawPath(wrongPath, wrongColor);
                }
            }
        }

        public Row getRow() {
            return (Row) getParent();
        }

        /**
         * Does nothing unless this cell is the focused one, so a stale call cannot clear another
         * cell's focus.
         */
        public void unfocus() {
            if (focusedCell == this) {
                unfocusInternal();
                focusedCell = null;
            }
        }

        /**
         * Focuses this cell, or the row's first focusable cell when this column cannot take focus.
         * The cursor listener may veto; otherwise the cursor fields are taken from this cell and
         * the look moves here.
         */
        public Cell focus(final boolean forced) {
            Row row = (Row) getParent();
            Column column = getColumn();
            // Reads as forced || (not BUTTON && not CHECKBOX): plain clicks on buttons and
            // checkboxes do not scroll, and forced focus always does.
            if (forced || column.type != Column.Type.BUTTON && column.type != Column.Type.CHECKBOX) {
                scrollToRow(row);
            }
            if (!Table.this.getFocusable(column))
                return row.focus();

            if (cursorChangeListener != null) {
                boolean canChange = cursorChangeListener.onCursor(row.getData(), column, this,
                        selectedRowData, focusedCell);
                if (!canChange) return null;
            }

            selectedRowData = row.getData();
            selectedRowId = row.getKey();
            // The adapter position is taken at focus time; scrollToCurrent later uses it.
            selectedRowPosition = table.getChildAdapterPosition(row);
            selectedCell = row.indexOfChild(this);
            // The old cell must be unfocused before focusInternal makes this cell focusedCell. In
            // the reverse order unfocus would clear this cell. Moving within one row also works,
            // because the row is highlighted again afterwards.
            if (focusedCell != null) focusedCell.unfocus();

            focusInternal();
            return this;
        }

        /**
         * Clears the highlight of the whole row, not just this cell, and redraws the plain
         * background with the stored colour.
         */
        public void unfocusInternal() {
            getRow().setHighlight(false);
            setBackgroundColor(false, backgroundColor);
        }

        public void focusInternal() {
            getRow().setHighlight(true);
            focusedCell = this;
            edited = false;
            setBackgroundColor(true, backgroundColor);
        }

        /**
         * Turns the text into a typed value by column type. Empty text gives null, NUMBER an
         * Integer ("42" gives 42), FLOAT a Double, CHECKBOX true only for CHECKMARK, and a BUTTON
         * placeholder null. Other types return the text itself.
         */
        public Object getValue() {
            Column column = getColumn();
            String value = getText().toString();
            if (value.length() == 0) return null;
            switch (column.type) {
                case NUMBER:
                    return Integer.parseInt(value);
                case FLOAT:
                    return Double.parseDouble(value);
                case DATE:
                    try {
                        // Parsed milliseconds divided by 1000 give epoch seconds, the same unit
                        // setValue and bind multiply by 1000; the placeholder or unparsable text
                        // gives null.
                        return value.equals(column.buttonText) ? null : column.formatterDate.parse(value).getTime() / 1000;
                    } catch (Exception e) {
                        return null;
                    }
                case CHECKBOX:
                    return value.equals(CHECKMARK);
                case BUTTON:
                    if (value.equals(column.buttonText)) return null;
                    return value;
                default:
                    return value;
            }
        }

        @SuppressWarnings("ConstantConditions")
        public void setTooltipValue(final String value) {
            Column column = getColumn();
            if (column.tooltip != null) {
                if (value != null)
                    Table.setValue(column.tooltip, getRow().getData(), value);
                else
                    clearValue(column.tooltip, getRow().getData());
            }
        }

        public boolean hasValue() {
            return getValue() != null;
        }

        /**
         * Takes the stored value in string form and shows it. For DATE the string is epoch
         * seconds, so "86400" becomes new Date(86400000) formatted with the column pattern, and
         * null shows the placeholder. STATIC shows decorator output or the string as HTML. Other
         * types set the text and store what reads back from it.
         */
        public void setValue(final String value) {
            final Column column = getColumn();
            if (column.type == Column.Type.DATE) {
                if (value == null)
                    setText(column.buttonText);
                else
                    setText(column.formatterDate.format(new Date(Long.parseLong(value) * 1000L)));
                // The value read back from the formatted text is stored, so only what the pattern
                // holds survives; with a day-only pattern the time of day is dropped.
                updateValue(getValue());
            } else if (column.type == Column.Type.BUTTON && value == null) {
                setText(column.buttonText);
                updateValue(getValue());
            } else if (column.type == Column.Type.STATIC) {
                if (column.columnDecorator != null) {
                    // The value is written first because the decorator builds its text from the
                    // row object, which must already hold the new value.
                    updateValue(value);
                    setText(Utils.fromHtml(((Column) column).columnDecorator
                            .decorate(getRow().getData())));
                } else {
                    setText(Utils.fromHtml(value));
                    updateValue(value);
                }
            } else {
                setText(value);
                updateValue(getValue());
            }
        }

        /**
         * Keypad-style entry. Keys 0 then 5 give "0", which the second key replaces with "5". Keys
         * . then 2 give "0." and then "0.2".
         */
        public void appendValue(String ch) {
            if (!edited) setText(null);
            if (ch.equals(".") && !hasValue()) setValue("0.");
            else if (hasValue() && getText().toString().equals("0") && !ch.equals("."))
                setValue(ch);
            else {
                append(ch);
                requestLayout();
                updateValue(getValue());
            }
        }

        /**
         * The one write path for text cells: marks the cell edited, stores the value in the row
         * object, reruns every cell's data bind hook, notifies the column listener and then the
         * table listener, and invalidates all cells so the Wrong markers are redrawn.
         */
        void updateValue(final Object value) {
            edited = true;
            Table.Column column = getColumn();
            Table.Row row = getRow();
            Table.setValue(column.dataIndex, row.getData(), value);
            row.dataBind();

            if (column.columnsChangeListener != null)
                column.columnsChangeListener.onChange(Table.this, this);
            if (updateListener != null)
                updateListener.onUpdate();
            for (int i = 0; i < row.getChildCount(); ++i)
                row.getCell(i).invalidate();
        }

        /**
         * Walks up through the attached rows by child index and skips rows that are not shown;
         * returns null above the first attached row.
         */
        public Row getUpperRow() {
            int index = table.indexOfChild(getRow()) - 1;
            while (index >= 0) {
                Row upperRow = Table.this.getRow(index);
                if (upperRow != null) {
                    if (upperRow.isShown()) return upperRow;
                    index--;
                } else {
                    return null;
                }
            }
            return null;
        }

        /**
         * Walks down through the attached rows and returns the first shown one; returns null past
         * the last attached row.
         */
        public Row getDownerRow() {
            int childCount = table.getChildCount() - 1;
            int index = table.indexOfChild(getRow());
            while (++index <= childCount) {
                Row downerRow = Table.this.getRow(index);
                if (downerRow != null) {
                    if (downerRow.isShown()) return downerRow;
                } else {
                    return null;
                }
            }
            return null;
        }

        /**
         * Next cell to the right that is focusable, enabled and in this cell's navigation group;
         * null when none is left in this row.
         */
        public Cell getNextCell() {
            int index = getRow().indexOfChild(this);
            int count = getRow().getChildCount();
            while (++index < count) {
                Row row = getRow();
                Cell cell = row.getCell(index);
                Column column = cell.getColumn();
                if (!Table.this.getFocusable(column)) continue;
                if (!cell.isEnabled()) continue;
                if (getColumn().navigation == column.navigation) {
                    return cell;
                }
            }
            return null;
        }

        /**
         * Mirror of getNextCell, scanning to the left.
         */
        public Cell getPrevCell() {
            Row row = getRow();
            int index = row.indexOfChild(this);
            while (--index >= 0) {

                Cell cell = row.getCell(index);
                Column column = cell.getColumn();
                if (!Table.this.getFocusable(column)) continue;
                if (!cell.isEnabled()) continue;
                if (getColumn().navigation == column.navigation) {
                    return cell;
                }
            }
            return null;
        }

        /**
         * For text cells the listener is optional, and it gets no layout.
         */
        public void onDataBind(final NativeObject rowData) {
            if (getColumn().dataBindListener != null) {
                getColumn().dataBindListener.onDataBind(this, rowData, null);
            }
        }

        /**
         * Handles a tap. It is ignored while clicks are locked. Read-only tables only move focus
         * and may show a tooltip. The column click listener runs next. Editable tables then focus
         * this cell and toggle a checkbox or open the date picker.
         */
        public void onClick(final View view) {
            if (!clickEnabled) return;
            Column column = getColumn();
            // In read-only mode a non-null tooltip property is shown as a centred toast, and the
            // click ends there, skipping the column listener.
            if (readOnly) {
                focus();
                if (column.tooltip != null) {
                    NativeObject rowData = getRow().getData();
                    if (rowData.has(column.tooltip, rowData) && rowData.get(column.tooltip, rowData) != null) {
                        Toast toast = Toast.makeText(context, rowData.get(column.tooltip, rowData).toString(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                }
            }

            boolean animate = false;
            if (column.columnsClickListener != null) {

                // Clicks stay locked while the listener runs; see OnCellClickListener for how the
                // result unlocks them.
                clickEnabled = false;
                animate = !column.columnsClickListener.onClick(Table.this, this, getRow().getData());
                if (animate) clickEnabled = true;
                else
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickEnabled = true;
                        }
                    }, 1000);
            }

            // Read-only tables stop here, after the focus and the listener above.
            if (readOnly) return;
            // Unforced focus may be vetoed, returning null, or land on another cell of the row.
            // Editing below only happens when this cell took the focus.
            Cell cell = focus();

            if (animate) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.2f);
                alphaAnimation.setDuration(200);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                alphaAnimation.setRepeatCount(3);
                startAnimation(alphaAnimation);
            } else {
                if (this == cell && !readOnly) {
                    Object currentValue = cell.getValue();
                    // A checked box is cleared through setValue(null), which stores null. An
                    // unchecked one gets CHECKMARK, which reads back and is stored as true.
                    if (column.type == Column.Type.CHECKBOX) {
                        if (currentValue != null && ((boolean) currentValue)) {
                            cell.setValue(null);
                        } else {
                            cell.setValue(CHECKMARK);
                        }
                    } else if (column.type == Column.Type.DATE) {
                        try {
                            // Starts from today with hour 0 and minutes, seconds and milliseconds
                            // cleared, or from the stored seconds when the cell has a value.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.clear(Calendar.MINUTE);
                            calendar.clear(Calendar.SECOND);
                            calendar.clear(Calendar.MILLISECOND);
                            if (currentValue != null) calendar.setTimeInMillis(((Number) currentValue).longValue() * 1000L);
                            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view1, year, monthOfYear, dayOfMonth)
                                            -> {
                                        // Only year, month and day change, so the time of day from
                                        // the starting calendar is kept; the result is stored as
                                        // epoch seconds.
                                        calendar.set(year, monthOfYear, dayOfMonth);
                                        setValue(String.valueOf(calendar.getTimeInMillis() / 1000));
                                    }
                                    , calendar);
                            // The cancel button is relabelled as a clear action; cancelling the
                            // dialog stores null.
                            datePickerDialog.setCancelText(R.string.MTK_Table_Clear);
                            datePickerDialog.setOnCancelListener(dialog -> setValue(null));

                            // minDate and maxDate are parsed with the column's own pattern; a
                            // parse failure jumps to the catch before the dialog is shown.
                            if (column.minDate != null) {
                                Calendar minCalendar = Calendar.getInstance();
                                minCalendar.setTime(column.formatterDate.parse(column.minDate));
                                datePickerDialog.setMinDate(minCalendar);
                            }

                            if (column.maxDate != null) {
                                Calendar maxCalendar = Calendar.getInstance();
                                maxCalendar.setTime(column.formatterDate.parse(column.maxDate));
                                datePickerDialog.setMaxDate(maxCalendar);
                            }

                            datePickerDialog.show(Table.this.getFragmentManager(), "DatepickerDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cell for CUSTOM columns. Its content is the view that dynamicLayout.createView builds from
     * the column's JSON layout. It never takes focus, takes no part in navigation, and keeps its
     * value as a string field written through setValue.
     */
    public class CustomCell extends FrameLayout implements Cell {

        final DynamicLayout dynamicLayout;
        private String value;

        public CustomCell() {
            super(Table.this.context);
            dynamicLayout = new DynamicLayout(Table.this.context);
        }

        public void inflate(final DynamicView jsonView) throws Exception {
            addView(dynamicLayout.createView(jsonView), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }

        public DynamicLayout getDynamicLayout() {
            return dynamicLayout;
        }

        public void unfocus() {
        }

        /**
         * Returns null, which TextCell-style callers treat as not focused; CUSTOM columns are also
         * never focusable through getFocusable.
         */
        public Cell focus(final boolean forced) {
            return null;
        }

        public void unfocusInternal() {
        }

        public void focusInternal() {
        }

        public Column getColumn() {
            return columns[getColumnIndex()];
        }

        public Row getRow() {
            return (Row) getParent();
        }

        public void setTooltipValue(final String value) {
            Column column = getColumn();
            if (column.tooltip != null) {
                if (value != null)
                    Table.setValue(column.tooltip, getRow().getData(), value);
                else
                    clearValue(column.tooltip, getRow().getData());
            }
        }

        /**
         * An empty string counts as no value, the same as null.
         */
        public Object getValue() {
            if (value == null || value.length() == 0) return null;
            return value;
        }

        public void setValue(final String value) {
            this.value = value;
            updateValue();
        }

        /**
         * Same write sequence as TextCell.updateValue, apart from the edited flag, which only text
         * cells keep.
         */
        void updateValue() {
            Column column = getColumn();
            Row row = getRow();
            Table.setValue(column.dataIndex, row.getData(), getValue());
            row.dataBind();

            if (column.columnsChangeListener != null)
                column.columnsChangeListener.onChange(Table.this, this);
            if (updateListener != null)
                updateListener.onUpdate();
            for (int i = 0; i < row.getChildCount(); ++i)
                row.getCell(i).invalidate();
        }

        public CharSequence getText() {
            return null;
        }

        public boolean hasValue() {
            return getValue() != null;
        }

        public void setText(final CharSequence text) {
        }

        public Row getUpperRow() {
            return null;
        }

        public Row getDownerRow() {
            return null;
        }

        public Cell getNextCell() {
            return null;
        }

        public Cell getPrevCell() {
            return null;
        }

        /**
         * Calls the column's data bind listener without checking it, so every CUSTOM column needs
         * one set.
         */
        public void onDataBind(final NativeObject rowData) {
            getColumn().dataBindListener.onDataBind(this, rowData, dynamicLayout);
        }

        public int getColumnIndex() {
            return getRow().indexOfChild(this);
        }

        public void appendValue(String ch) {
        }
    }

    /**
     * Adapter over the row objects. The FilterableAdapter base keeps the original list
     * (mOriginalDataset) and the shown list (mDataset); filter and sort rebuild the shown list.
     * Stable ids from the key property let getFocusedRow find the selected row by id.
     */
    public class TableAdapter extends FilterableAdapter<TableAdapter.ViewHolder, NativeObject> {

        public TableAdapter(NativeArray nativeArray) {
            super(nativeArray);
            setHasStableIds(true);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = Table.this.context;
            // Only one view type exists; the sticky flag decides whether the new Row sets up title
            // paints.
            Row row = new Row(context, stickyDataIndex != null);
            ViewHolder viewHolder = new ViewHolder(row);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(mDataset.get(position));
        }

        @Override
        public long getItemId(List<NativeObject> dataset, int position) {
            // Parses the key property's text as a long: "1057" gives 1057L, and text that is not
            // numeric throws NumberFormatException.
            return Long.parseLong(dataset.get(position).get(key).toString());
        }

        @Override
        public long getItemId(int position) {
            return getItemId(mDataset, position);
        }

        public int getItemCount() {
            return mDataset.size();
        }

        @Override
        public void sort(List<NativeObject> dataset) {
            // No key or direction 0 leaves the order unchanged. Values are compared as
            // case-insensitive text, so numbers sort as strings: "10" comes before "9".
            if (sortDataIndex == null || sortDirection == 0) return;
            Collections.sort(dataset, (o1, o2) -> {
                Object first = o1.get(sortDataIndex, o1);
                Object second = o2.get(sortDataIndex, o2);
                if (sortDirection == 1) {
                    return first.toString().compareToIgnoreCase(second.toString());
                } else {
                    return second.toString().compareToIgnoreCase(first.toString());
                }
            });
        }

        @SuppressWarnings({"ConstantConditions", "unchecked"})
        public void filter(Map<String, Object> expressions) {
            final List<NativeObject> data = new ArrayList<>();
            boolean canAppend;
            for (NativeObject originalRowData : mOriginalDataset) {
                canAppend = true;
                for (Map.Entry<String, Object> entry : expressions.entrySet()) {
                    Object filterValue = originalRowData.get(entry.getKey());
                    Object columnValue = entry.getValue();
                    Filter.Item filterItem = Table.this.filter.getFilter(entry.getKey());

                    if (columnValue instanceof List) {
                        if (!filterItem.comparator.compare(columnValue, filterValue)) {
                            canAppend = false;
                            break;
                        }
                    } else if (columnValue instanceof Set) {
                        // For Set filters a missing property is replaced by a fixed marker string,
                        // so the row still reaches the comparator instead of being dropped.
                        if (filterValue == null) filterValue = "\u2205";
                        if (!filterItem.comparator.compare(columnValue, filterValue)) {
                            canAppend = false;
                            break;
                        }
                    } else {
                        if (filterValue != null) {
                            String value = filterValue.toString();
                            if (entry.getKey().equals("ProductName")
                                    || entry.getKey().equals("ProductFilter")) {
                                if (!StringUtils.containsIgnoreCase(value, (String) columnValue)) {
                                    canAppend = false;
                                    break;
                                }
                            } else {
                                if (!filterItem.comparator.compare(columnValue, filterValue)) {
                                    canAppend = false;
                                    break;
                                }
                            }
                        } else {
                            canAppend = false;
                            break;
                        }
                    }
                }
                if (canAppend) {
                    data.add(originalRowData);
                }
            }

            sort(data);
            // In sticky mode the shown list is replaced and every row is refreshed; otherwise
            // setDiff hands the new list to the base class.
            if (stickyDataIndex != null) {
                mDataset.clear();
                mDataset.addAll(data);
                notifyDataSetChanged();
            } else {
                setDiff(data);
            }
        }

        @SuppressWarnings("unchecked")
        public int findPosition(Map<String, String> filterValues) {
            int position = -1;
            for (NativeObject data : mDataset) {
                ++position;
                for (Map.Entry<String, String> entry : filterValues.entrySet()) {
                    Object value = data.get(entry.getKey());
                    if (value == null) break;
                    if (value.toString().equals(entry.getValue())) return position;
                }
            }
            return -1;
        }

        /**
         * Builds a row's cells once per holder and gives each cell the column index as its view
         * id, which bind relies on to find cells with findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setClickable(true);
                Row row = (Row) itemView;
                row.setBaselineAligned(false);
                for (int i = 0; i < columns.length; ++i) {

                    float cellWeight = columns[i].weight;
                    // Gravity 0 falls back to centred text.
                    int cellGravity = columns[i].gravity != 0 ? columns[i].gravity :
                            Gravity.CENTER;

                    if (columns[i].type == Column.Type.CUSTOM) {
                        CustomCell customCell = new CustomCell();
                        customCell.setId(i);
                        try {
                            // A layout that fails to build is logged, and the cell stays empty.
                            customCell.inflate(columns[i].getJsonLayout());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        row.addCell(customCell, cellWeight);
                    } else {
                        TextCell textCell = new TextCell();
                        textCell.setId(i);
                        textCell.setPadding(defaultPadding, defaultPadding, defaultPadding,
                                defaultPadding);
                        textCell.setGravity(cellGravity);
                        textCell.setLongClickable(true);
                        textCell.setOnLongClickListener(onLongClickListener);

                        if (columns[i].textColor != 0)
                            textCell.setTextColor(columns[i].textColor);

                        // Hidden cells stay in the row as GONE children, so child indices still
                        // match column indices.
                        if (columns[i].type == Column.Type.HIDDEN) textCell.setVisibility(GONE);
                        row.addCell(textCell, cellWeight);
                    }
                }
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            /**
             * Rebinds a possibly recycled row. The tag is set first, because cell drawing and
             * background selection read the row object through it.
             */
            public void bind(final NativeObject rowData) {
                itemView.setTag(rowData);
                // Rows without a colour value are reset to transparent, so a recycled row does not
                // keep the previous row's colour.
                if (color != null) {
                    if (rowData.get(color) != null)
                        itemView.setBackgroundColor(Color.parseColor(rowData.get(color).toString()));
                    else
                        itemView.setBackgroundColor(Color.TRANSPARENT);
                }
                if (stickyDataIndex != null) {
                    ((Row) itemView).setTitle(Objects.toString(rowData.get(stickyDataIndex), null));
                }
                for (int i = 0; i < columns.length; ++i) {
                    Cell cell = itemView.findViewById(i);
                    // The data bind hook runs before the text is assigned, so for non-CUSTOM
                    // columns the text set below replaces any text the hook wrote.
                    cell.onDataBind(rowData);

                    Object value = Table.getValue(columns[i].dataIndex, rowData);
                    // Null or "null" values become "", so every branch below can call toString
                    // safely.
                    if (!isFilled(value)) value = "";
                    Column column = cell.getColumn();
                    if (column.type == Column.Type.STATIC) {
                        if (column.columnDecorator != null)
                            cell.setText(Utils
                                    .fromHtml(column.columnDecorator.decorate(rowData)));
                        else
                            cell.setText(Utils.fromHtml(value.toString()));
                    } else {

                        if (column.type == Column.Type.DATE) {
                            if (value.toString().length() > 0) {
                                // A filled DATE value has to be a Number of epoch seconds.
                                String text = column.formatterDate.format(new Date(((Number) value).longValue() * 1000L));
                                cell.setText(text);
                            } else {
                                // An empty DATE shows the placeholder only in an editable table
                                // and an enabled cell; otherwise the cell stays blank.
                                cell.setText(readOnly ? null : cell.isEnabled() ? column.buttonText : null);
                            }
                        } else {
                            if (column.type == Column.Type.BUTTON) {
                                if (value.toString().length() > 0) {
                                    cell.setText(value.toString());
                                } else {
                                    cell.setText(readOnly ? null : cell.isEnabled() ? column.buttonText : null);
                                }
                            } else if (column.type == Column.Type.CHECKBOX) {
                                // Boolean.parseBoolean accepts only "true" in any letter case; "",
                                // "1" and anything else show an empty box.
                                cell.setText(Boolean.parseBoolean(value.toString()) ?
                                        CHECKMARK : null);
                            } else if (column.type == Column.Type.FLOAT || column.type == Column.Type.NUMBER) {
                                if (value.toString().length() > 0) {
                                    double floatValue = Double.parseDouble(value.toString());
                                    // Whole numbers and all NUMBER values show as integers: 3.0
                                    // shows "3", and 2.7 in a NUMBER column shows "2" because the
                                    // cast truncates. A FLOAT column shows 2.5 as "2.5".
                                    if (floatValue % 1 == 0 || column.type == Column.Type.NUMBER) {
                                        cell.setText(String.format("%d",
                                                (int) floatValue));
                                    } else {
                                        cell.setText(String.format("%s",
                                                floatValue));
                                    }
                                } else {
                                    cell.setText("");
                                }
                            } else if (column.type == Column.Type.CUSTOM) {
                                // custom cells are filled by their own data bind listener
                            } else {
                                cell.setText(value.toString());
                            }
                        }
                    }

                    // The focused look follows the data object rather than the holder, so a
                    // recycled holder drops focus unless it now shows the selected row at the
                    // selected column.
                    if (selectedRowData == rowData && selectedCell == i)
                        cell.focusInternal();
                    else
                        cell.unfocusInternal();
                }
                ((Row) itemView).setHighlight(selectedRowData == rowData);
            }
        }
    }
}
