/*
 * Shows a horizontally scrolling per-day history table for one customer and product: a header row
 * of configurable columns and one vertical cell stack per date. setConfig must run before load,
 * because the worker thread iterates the column list it stores. load cancels and joins any earlier
 * worker, then starts a thread that queries the database and builds the month label and day views
 * off the UI thread. The worker hands them to onPostExecute, which posts them onto datesHolder and
 * notifies the OnLoadListener. The volatile canceled flag is how load stops a running worker
 * between rows.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetro.ffm.R;
import com.galdetro.ffm.common.OnSwipeTouchListener;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;

public class History extends RelativeLayout {
    private OnLoadListener loadListener;
    private LinearLayout datesHolder, historyTable,
            titleHolder, spaceHolder;
    private HorizontalScrollView scrollView;
    private Context context;
    private List<Column> config;
    /**
     * Worker started by load, kept so the next load can cancel and join it before starting
     * another.
     */
    private Thread task;
    /**
     * altColor stays 0 (fully transparent) until setColorScheme. textSize is passed to
     * setTextSize, so it is in scaled pixels. columnWidth is the minimum width of every day cell,
     * and separatorWidth is the left margin drawn at a week change.
     */
    private int altColor = 0, textSize = 12,
            columnWidth = Utils.dpToPx(30),
            separatorWidth = Utils.dpToPx(2);
    /**
     * Written by load on the caller's thread and read by the worker after each row, hence
     * volatile.
     */
    private volatile boolean canceled = false;

    public History(Context context) {
        this(context, null);
    }

    public History(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        View.inflate(context, R.layout.history, this);

        historyTable = this.findViewById(R.id.historyTable);
        datesHolder = this.findViewById(R.id.datesHolder);
        titleHolder = this.findViewById(R.id.titleHolder);
        spaceHolder = this.findViewById(R.id.spaceHolder);
        scrollView = this.findViewById(R.id.historyScroller);

        // Swiping down on the header row hides the whole widget.
        titleHolder.setOnTouchListener(new OnSwipeTouchListener(context) {
            @Override
            public void onSwipeBottom() {
                History.this.setVisibility(View.GONE);
            }
        });

        // Applies the shared text size to the fixed first column of both the header table and the
        // dates strip; l2 is indexed by l1's count, so it needs at least as many children.
        LinearLayout l1 = (LinearLayout)historyTable.getChildAt(0);
        LinearLayout l2 = (LinearLayout)datesHolder.getChildAt(0);

        for (int i = 0; i < l1.getChildCount(); i++) {
            ((TextView)l1.getChildAt(i)).setTextSize(textSize);
            ((TextView)l2.getChildAt(i)).setTextSize(textSize);
        }
    }

    public void setOnLoad(OnLoadListener l) {
        loadListener = l;
    }

    /**
     * color2 becomes altColor, which only reaches header cells built by later setConfig calls and
     * day cells built by later loads.
     */
    public void setColorScheme(int color1, int color2) {
        altColor = color2;
        findViewById(R.id.header1).setBackgroundColor(color1);
        findViewById(R.id.header2).setBackgroundColor(color1);
        findViewById(R.id.historyTable).setBackgroundColor(Color.WHITE);
    }

    public void setConfig(List<Column> config) {
        this.config = config;

        // Keeps the first child of each holder and drops the column views of any earlier config.
        titleHolder.removeViews(1, titleHolder.getChildCount() - 1);
        spaceHolder.removeViews(1, spaceHolder.getChildCount() - 1);

        TextView h, s;

        for (Column c : config) {
            s = new TextView(context);
            s.setTextSize(textSize);

            h = c.prepare(context);
            h.setPadding(4, 0, 4, 0);
            h.setText(c.title);
            // Tapping any header switches every column to its full title; toggleTitle also removes
            // each header's listener, so this works once.
            h.setOnClickListener(v -> {
                for (Column col : config)
                    col.toggleTitle();
            });
            h.setTextSize(textSize);

            // The kept first child makes the count odd before the first column, so columns 2, 4
            // and so on get altColor, matching the k % 2 == 0 rule for day cells.
            if (titleHolder.getChildCount() % 2 == 0) {
                h.setBackgroundColor(altColor);
                s.setBackgroundColor(altColor);
            }

            titleHolder.addView(h);
            spaceHolder.addView(s);
        }
    }

    /**
     * Blocks the caller in join until the previous worker finishes its current row. A null extra
     * only clears the strip; otherwise extra is carried through to HistoryTaskResult.Extra.
     */
    public synchronized void load(int cid, int pid, Object extra) throws InterruptedException {

        if (task != null) {
            canceled = true;
            task.join();
            task = null;
        }

        if (extra != null) {

            canceled = false;

            task = new Thread(() -> {
                doInBackground(cid, pid, extra);
            });
            task.setName("AsyncTask (History)");
            task.start();
        } else {
            clear();
        }
    }

    private boolean canScroll() {
        View view = scrollView.getChildAt(0);
        if (view != null) {
            int diff = view.getWidth();
            return scrollView.getWidth() < diff;
        }
        return false;
    }

    /**
     * Removes every date view but the last child of datesHolder, which onPostExecute inserts new
     * views in front of.
     */
    public void clear() {
        int s = datesHolder.getChildCount();
        if (s > 1) {
            datesHolder.removeViews(0, s - 1);
        }
        spaceHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread with params customer id, product id and extra. It builds one month
     * label view at each month change and one vertical day view per distinct date, each carrying
     * its width in the view tag.
     */
    protected void doInBackground(Object... params) {
        List<View> viewCache = new ArrayList<>();
        String lastDate = null,
                        currentDate = null;

        int k, historyType,
                lastWeekOfYear = 0,
                lastMonthOfYear = 0,
                currentMonthOfYear = Calendar.getInstance().get(Calendar.MONTH),
                currentYear = Calendar.getInstance().get(Calendar.YEAR),
                currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        boolean haveWeek = false,
                            haveToday;

        // Sums History and ExtraHistory values per date and type, in date order. The two zero rows
        // for SQLite's date('now') make today appear with types 0 and 1 even without stored data.
        // TheDate is expected as yyyy-MM-dd, as the split below requires.
        Cursor c = Database.query(
                "SELECT TheDate, HistoryType, SUM(HistoryValue) AS HistoryValue FROM (" +
                        "SELECT TheDate, HistoryType, HistoryValue FROM History WHERE CustomerID = ?1 AND ProductID = ?2 UNION ALL " +
                        "SELECT TheDate, HistoryType, HistoryValue FROM ExtraHistory WHERE CustomerID = ?1 AND ProductID = ?2 UNION ALL " +
                        "SELECT date('now'), 1, 0 UNION ALL " +
                        "SELECT date('now'), 0, 0" +
                        ") GROUP BY TheDate, HistoryType ORDER BY TheDate",
                        params[0], params[1]
        );

        // With no rows, the result carries HasData false and null data queues.
        if (!c.moveToFirst()) {
            c.close();
            onPostExecute(new HistoryTaskResult((int)params[1], false, null, null, params[2], viewCache.toArray(new View[]{})));
            return;
        }

        // Column functions need a Rhino Context entered on this thread; it is exited after the
        // loop.
        org.mozilla.javascript.Context ctx = org.mozilla.javascript.Context.enter();
        Calendar gcalendar;
        LinearLayout monthLayout;
        LinearLayout rowLayout;
        TextView tv;
        boolean isPlot;

        // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK (1 to 7), so it is used directly.
        String[] shortDays = DateFormatSymbols.getInstance().getShortWeekdays();
        String[] monthNames = DateFormatSymbols.getInstance().getMonths();

        Float[] values;
        Iterator<Column> itr = null;

        // Keeps the value arrays of the last four dates; adding a fifth drops the oldest.
        CircularFifoQueue dataByDays = new CircularFifoQueue<Float[]>(4);
        // One queue per HistoryType 0 to 9, each holding that type's last four values.
        Object[] dataByValues = new Object[10];

        for (k = 0; k < 10; k++)
            dataByValues[k] = new CircularFifoQueue<Float>(4);

        while (true) {

            // A fresh array per date, so a type with no row for this date stays null.
            values = new Float[10];
            lastDate = currentDate;
            currentDate = c.getString(0);

            if (!currentDate.equals(lastDate)) {

                // Consumes every row of the current date and leaves the cursor on the next date or
                // after the last row. Example: rows (d1,0,5), (d1,1,2), (d2,0,3) set values[0]=5
                // and values[1]=2 for d1, then stop on d2.
                do {
                    historyType = c.getInt(1);

                    values[historyType] = c.getFloat(2);
                    ((CircularFifoQueue) dataByValues[historyType]).add(values[historyType]);

                    if (!c.moveToNext())
                        break;

                } while (currentDate.equals(c.getString(0)));
            }

            dataByDays.add(values);

            String[] ymd = currentDate.split("-");

            gcalendar = new GregorianCalendar(
                    Integer.parseInt(ymd[0]),
                    Integer.parseInt(ymd[1]) - 1,
                    Integer.parseInt(ymd[2])
            );

            // A week change gives this date a left separator; the first date never does, because
            // lastWeekOfYear starts at 0.
            haveWeek = gcalendar.get(Calendar.WEEK_OF_YEAR) != lastWeekOfYear && lastWeekOfYear != 0;
            haveToday = gcalendar.get(Calendar.DAY_OF_YEAR) == currentDayOfYear
                    && gcalendar.get(Calendar.YEAR) == currentYear;
            lastWeekOfYear = gcalendar.get(Calendar.WEEK_OF_YEAR);

            // build the month column when the month changes
            if (gcalendar.get(Calendar.MONTH) != lastMonthOfYear) {
                monthLayout = new LinearLayout(context);
                // The tag carries the column width for onPostExecute: 20dp, plus separatorWidth
                // when a week boundary falls here.
                monthLayout.setTag(Utils.dpToPx(20) + (haveWeek ? separatorWidth : 0));
                monthLayout.setGravity(Gravity.CENTER);
                monthLayout.setOrientation(LinearLayout.VERTICAL);

                tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setText(monthNames[gcalendar.get(Calendar.MONTH)]);
                tv.setRotation(270);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(1000, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (haveWeek) {
                    tv.setBackgroundColor(getMonthColor(gcalendar, currentYear, currentMonthOfYear));
                    monthLayout.setBackgroundResource(R.drawable.history_week);
                    layoutParams.setMargins(separatorWidth, 0,0,0);
                    // The separator is drawn once, on the month column, so the following day row
                    // gets no second margin.
                    haveWeek = false;
                } else {
                    monthLayout.setBackgroundColor(getMonthColor(gcalendar, currentYear, currentMonthOfYear));
                }

                monthLayout.addView(tv, layoutParams);
                viewCache.add(monthLayout);
            }

            // lastMonthOfYear starts at 0, so a first date in January gets no month column.
            lastMonthOfYear = gcalendar.get(Calendar.MONTH);

            rowLayout = new LinearLayout(context);
            rowLayout.setTag(LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.setGravity(Gravity.CENTER);
            rowLayout.setOrientation(LinearLayout.VERTICAL);

            k = 0;
            itr = null;
            // The first pass (k = 0, itr still null) builds the date cell and creates the
            // iterator; each later pass builds one column cell. An empty config yields only the
            // date cell.
            while (itr == null || itr.hasNext()) {
                String record;
                if (k == 0) {
                    record = gcalendar.get(Calendar.DATE) + "\n" + shortDays[gcalendar.get(Calendar.DAY_OF_WEEK)];
                    itr = config.iterator();
                } else {
                    Column column = itr.next();
                    // True only for the first date, the one time the queue holds exactly one
                    // array.
                    isPlot = dataByDays.size() == 1;
                    record = column.getValue(ctx, isPlot, values, gcalendar.getTime(), haveToday);
                }

                tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setText(record);
                tv.setTextSize(textSize);
                tv.setMinWidth(columnWidth);

                // Column cells take altColor on even k; the date cell takes the month's age color.
                if (k != 0) {
                    if (k % 2 == 0)
                        tv.setBackgroundColor(altColor);
                } else {
                    tv.setBackgroundColor(getMonthColor(gcalendar, currentYear, currentMonthOfYear));
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // At a week change every cell gets the separator margin, and the row gets the week
                // background below.
                if (haveWeek) {
                    layoutParams.setMargins(separatorWidth, 0,0,0);
                }

                rowLayout.addView(tv, layoutParams);
                k++;
            }

            if (haveWeek) {
                rowLayout.setBackgroundResource(R.drawable.history_week);
            }

            viewCache.add(rowLayout);

            // Cancellation stops after the current row.
            if (c.isAfterLast() || canceled)
                break;
        }

        c.close();
        org.mozilla.javascript.Context.exit();

        // HasData is false when canceled, so onPostExecute clears the strip without adding views;
        // the listener is still called.
        onPostExecute(new HistoryTaskResult((int)params[1], !canceled, dataByDays, dataByValues, params[2], viewCache.toArray(new View[]{})));
    }

    private int getMonthColor(Calendar gcalendar, int currentYear, int currentMonthOfYear) {
        // Months the date lies before the current month. Example: current month March (2) and a
        // January (0) date of the same year give 0 * 12 + 2 - 0 = 2, half-transparent red; 0 is
        // green, 1 yellow, anything else grey, future months included.
        int month = (currentYear - gcalendar.get(Calendar.YEAR)) * 12 + currentMonthOfYear - gcalendar.get(Calendar.MONTH);
        switch (month) {
            case 0:
                return Color.argb(255, 81, 207, 76);
            case 1:
                return Color.argb(255, 255, 231, 48);
            case 2:
                return Color.argb(128, 255, 0, 0);
            default:
                return Color.argb(255, 204, 204, 204);
        }
    }

    protected void onPostExecute(HistoryTaskResult result) {
        // Called on the worker thread, so all view changes are posted to the UI thread.
        datesHolder.post(() -> {
            clear();
            if (result.HasData) {
                for (View v : result.Views) {
                    // Inserts before the kept last child, in query order, using each view's tag as
                    // its width.
                    datesHolder.addView(v, datesHolder.getChildCount() - 1,
                            new LinearLayout.LayoutParams((int) v.getTag(), LinearLayout.LayoutParams.MATCH_PARENT));
                }
                // The spacer shows only while the content is narrower than the scroller.
                spaceHolder.setVisibility(canScroll() ? View.GONE : View.VISIBLE);
                // Posted again so the scroll runs after layout, leaving the latest date in view.
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_RIGHT));
            }

            if (loadListener != null)
                loadListener.onLoad(result);
        });
    }

    public interface OnLoadListener {
        void onLoad(HistoryTaskResult result);
    }

    /**
     * One table column. Its title comes from text or a resource id, and its cell value from either
     * a fixed HistoryType index or a Rhino function. prepare must run before toggleTitle, since it
     * creates the header view that toggleTitle changes.
     */
    @SuppressWarnings("unused")
    public static class Column {
        protected CharSequence title;
        protected CharSequence fullTitle;
        protected int resTitle;
        protected int resFullTitle;
        /**
         * -1 means the value comes from func instead of the values array.
         */
        protected int dataIndex = -1;
        protected TextView textView;
        protected NativeFunction func;

        public Column(CharSequence title, NativeFunction func) {
            this.func = func;
            this.title = title;
        }

        public Column(CharSequence title, int dataIndex) {
            this.dataIndex = dataIndex;
            this.title = title;
        }

        public Column(int resTitle, NativeFunction func) {
            this.func = func;
            this.resTitle = resTitle;
        }

        public Column(int resTitle, int dataIndex) {
            this.dataIndex = dataIndex;
            this.resTitle = resTitle;
        }

        public CharSequence getTitle() {
            return title;
        }

        public int getDataIndex() {
            return dataIndex;
        }

        public Column setFullTitle(CharSequence t) {
            fullTitle = t;
            return this;
        }

        public Column setFullTitle(int t) {
            resFullTitle = t;
            return this;
        }

        /**
         * A function is called with isPlot, values as a JS array, the date and isToday. A Number
         * result is used as is, a non-empty String is parsed as a double (NumberFormatException if
         * not numeric), and anything else gives null. A fixed index reads values, null when that
         * type had no row that day.
         */
        public String getValue(final org.mozilla.javascript.Context ctx, boolean isPlot, final Float[] values, final Date date, final boolean isToday) {
            Number y;
            if (dataIndex == -1) {
                Object o = func.call(ctx, func, func, new Object[]{isPlot, new NativeArray(values), date, isToday});
                if (o != null) {
                    if (o instanceof Number) {
                        y = (Number)o;
                    } else if (o instanceof String && o.toString().length() > 0) {
                        y = Double.parseDouble((String)o);
                    } else {
                        y = null;
                    }
                } else {
                    y = null;
                }
            } else {
                y = values[dataIndex] != null ? values[dataIndex] : null;
            }
            return Utils.formatNumber(y, 3, true);
        }

        /**
         * Resolves resource titles on first use, then creates and keeps a new header view; a
         * fullTitle resource id of 0 means no full title.
         */
        public TextView prepare(Context ctx) {

            if (title == null)
                title = ctx.getString(resTitle);

            if (fullTitle == null && resFullTitle != 0)
                fullTitle = ctx.getString(resFullTitle);

            return textView = new TextView(ctx);
        }

        public void toggleTitle() {
            if (fullTitle != null)
                textView.setText(fullTitle);
            textView.setOnClickListener(null);
        }

        /**
         * Prefers fullTitle; title is still null if a resource title has not been resolved by
         * prepare.
         */
        @Override
        public String toString() {
            return (fullTitle != null ? fullTitle : title).toString();
        }
    }

    /**
     * DataByDays is the queue of up to four Float[10] day arrays and DataByValues the Object[10]
     * of per-type queues; both are null when the query returned no rows.
     */
    public class HistoryTaskResult {
        public int ProductID;
        public boolean HasData;
        public Object DataByDays;
        public Object DataByValues;
        public Object Extra;
        public View[] Views;

        public HistoryTaskResult(int productID, boolean hasData, Object dataByDays, Object dataByValues, Object extra, View[] views) {
            this.ProductID = productID;
            this.HasData = hasData;
            this.DataByDays = dataByDays;
            this.DataByValues = dataByValues;
            this.Extra = extra;
            this.Views = views;
        }
    }

    public interface OnHideListener {
        void onHide();
    }
}
