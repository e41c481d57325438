package com.galdetro.ffm.common;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdetro.ffm.adapters.FilterableAdapter;

/**
 * Use this class to create sticky header view. By passing you RecyclerView, header view and header
 * data class it creates a header, that responds to RecyclerView's scroll events and behaves like
 * "sticky".
 *
 * @param <T> header data class.
 */
public class StickyHeaderViewManager<T> {

    private View headerView;
    private RecyclerView recyclerView;
    private FilterableAdapter<?, ?> items;
    private StickyHeaderViewWrapper<T> viewWrapper;
    private Class<T> headerDataClass;

    /**
     * @param headerView    root view of your header layout, will be used to show data and sticky behaviour
     * @param recyclerView  recyclerView for which you are going to create a sticky header
     * @param headerClass   class of header's data
     * @param viewWrapper   wrapper with data binding logic into headerView
     */
    public StickyHeaderViewManager (View headerView, RecyclerView recyclerView, Class<T> headerClass, StickyHeaderViewWrapper<T> viewWrapper) {
        this.headerView = headerView;
        this.viewWrapper = viewWrapper;
        this.recyclerView = recyclerView;
        this.headerDataClass = headerClass;
    }

    /**
     * Attach adapter to the manager
     *
     * @param items items from adapter
     */
    public void attach (FilterableAdapter<?, ?> items) {
        // Each call adds another scroll listener. Binding waits for layout when needed, because
        // moveViewFor relies on getBottom and getHeight.
        this.items = items;
        if (ViewCompat.isLaidOut (headerView)) {
            bindHeader (recyclerView);
        }
        else {
            headerView.post (() -> bindHeader (recyclerView));
        }
        recyclerView.addOnScrollListener (new RecyclerView.OnScrollListener () {
            @Override
            public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled (recyclerView, dx, dy);
                bindHeader (recyclerView);
            }
        });
    }

    /**
     * Applies header's logic.
     * Hides or show header if needed. Responsible along with {@link #moveViewFor(View)} and
     * {@link #findNearestHeader(int)} for header behaviour: sticky and linking two groups.
     *
     * @param recyclerView used to obtain children's positions.
     */
    private void bindHeader (RecyclerView recyclerView) {
        // An empty adapter hides the header.
        if (items.getItemCount () == 0) {
            headerView.setVisibility (View.GONE);
            return;
        }
        else {
            headerView.setVisibility (View.VISIBLE);
        }
        // Child 0 is the topmost visible row; with no children there is nothing to bind yet.
        View firstView = recyclerView.getChildAt (0);
        if (firstView == null) {
            return;
        }
        int firstPosition = recyclerView.getChildAdapterPosition (firstView);
        if (!isValidPosition (firstPosition))
            return;
        T dataItem = null;
        // At the unscrolled top the first row already shows its own header, so the sticky copy is
        // hidden.
        if (firstPosition == 0 && firstView.getTop () == recyclerView.getTop ()) {
            headerView.setVisibility (View.GONE);
        }
        else {
            headerView.setVisibility (View.VISIBLE);
            Object item = items.getData ().get (firstPosition);
            if (headerDataClass.isInstance (item)) {
                dataItem = headerDataClass.cast (item);
                headerView.setTranslationY (0);
            }
            else {
                // A non-header row shows the header of its group. If the next row is a header, the
                // sticky one is pushed up by it.
                dataItem = findNearestHeader (firstPosition);
                int nextPosition = firstPosition + 1;
                if (isValidPosition (nextPosition)) {
                    item = items.getData ().get (nextPosition);
                    if (headerDataClass.isInstance (item)) {
                        View secondView = recyclerView.getChildAt (1);
                        if (secondView != null) {
                            moveViewFor (secondView);
                        }
                    }
                    else {
                        headerView.setTranslationY (0);
                    }
                }
            }
        }
        if (dataItem != null) { // just make sure that dataItem is set, but it's not probably needed
            viewWrapper.bindView (dataItem);
        }
    }

    /**
     * Moves sticky header view in case it is appropriate.
     *
     * @param secondView another child. If it's top is equal or higher
     *                   that the header's bottom, the header's view will be sticky with
     *                   a previous header, so it must be moved to avoid overlaying.
     */
    private void moveViewFor (View secondView) {
        int secondHeaderTop = secondView.getTop ();
        if (secondHeaderTop <= headerView.getBottom ()) {
            // For example, a header 60 high with bottom 60 and a next header at top 40 gets
            // translationY -20.
            float newTop = secondHeaderTop - headerView.getHeight ();
            headerView.setTranslationY (newTop);
        }
        else {
            headerView.setTranslationY (0);
        }
    }

    /**
     * Finds the nearest header from all invisible children.
     *
     * @param firstPosition full adapter item position of the first (top) view on screen
     * @return data for a header that seems to be appropriate for the case of linked groups
     * (two header items placed near each other in the {@link #items}).
     */
    private T findNearestHeader (int firstPosition) {
        // Walks back to position 0. Returns null when no header precedes, and binding is then
        // skipped.
        while (firstPosition >= 0) {
            Object item = items.getData ().get (firstPosition);
            if (headerDataClass.isInstance (item)) {
                return headerDataClass.cast (item);
            }
            firstPosition -= 1;
        }
        return null;
    }

    /**
     * Checks the position on validity.
     *
     * @param position checked position
     * @return true if position is valid for further operations.
     */
    private boolean isValidPosition (int position) {
        // -1 is RecyclerView.NO_POSITION, returned for views not bound to an adapter position.
        return position != -1 && position < items.getItemCount ();
    }

    public interface StickyHeaderViewWrapper<T> {

        void bindView (T headerData);
    }
}
