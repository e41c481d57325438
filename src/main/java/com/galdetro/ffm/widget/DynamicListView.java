package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galdetro.ffm.common.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list whose rows are reordered by dragging: a long press lifts the row, it follows the finger,
 * and each time its centre passes over another row the two swap places. The swaps are made in the
 * list given to setCheeseList itself, so the caller reads the new order straight from its list.
 * Rows show each item's toString().
 */
public class DynamicListView extends ListView {
    private static final int INVALID_POINTER_ID = -1;

    private ArrayList<Object> cheeseList;
    private ArrayAdapter<Object> adapter;

    private BitmapDrawable hoverCell;
    private Rect hoverCellOriginalBounds;
    private Rect hoverCellCurrentBounds;

    private boolean cellIsMobile = false;
    private int mobilePosition = INVALID_POSITION;
    private int downY = -1;
    private int activePointerId = INVALID_POINTER_ID;

    private final int smoothScrollAmountAtEdge;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        smoothScrollAmountAtEdge = Utils.dpToPx(15);

        setOnItemLongClickListener((parent, view, position, id) -> {
            if (cheeseList == null || cheeseList.size() < 2) {
                return false;
            }

            mobilePosition = position;
            hoverCell = getHoverCell(view);
            view.setVisibility(INVISIBLE);
            cellIsMobile = true;

            // A surrounding scroll view must not take the drag over.
            getParent().requestDisallowInterceptTouchEvent(true);

            return true;
        });
    }

    /**
     * Shows the list, or refreshes the rows after the caller changed it. The first list (or a
     * different one) gets a new adapter over that same list object.
     */
    public void setCheeseList(ArrayList<Object> cheeseList) {
        if (adapter == null || this.cheeseList != cheeseList) {
            this.cheeseList = cheeseList;
            adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_activated_1, cheeseList);
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A picture of the row with a frame, drawn over the list while the row is dragged.
     */
    private BitmapDrawable getHoverCell(View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.dpToPx(2));
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, width, height, paint);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        hoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
        hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);
        drawable.setBounds(hoverCellCurrentBounds);

        return drawable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // After a swap the rows are rebound; only the row now holding the dragged item stays
        // hidden under the hover picture.
        if (cellIsMobile) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(getFirstVisiblePosition() + i == mobilePosition ? INVISIBLE : VISIBLE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == INVALID_POINTER_ID) {
                    break;
                }

                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }

                if (cellIsMobile) {
                    int deltaY = (int) event.getY(pointerIndex) - downY;

                    hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left, hoverCellOriginalBounds.top + deltaY);
                    hoverCell.setBounds(hoverCellCurrentBounds);
                    invalidate();

                    handleCellSwitch();
                    handleMobileCellScroll();

                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the finger that started the drag ends it.
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    touchEventsEnded();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEventsEnded();
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Swaps the dragged item with the row under the centre of the hover picture. A checked row
     * keeps its check on the same item.
     */
    private void handleCellSwitch() {
        int targetPosition = pointToPosition(hoverCellCurrentBounds.centerX(), hoverCellCurrentBounds.centerY());

        if (targetPosition == INVALID_POSITION || targetPosition == mobilePosition) {
            return;
        }

        int checkedPosition = getCheckedItemPosition();
        if (checkedPosition == mobilePosition) {
            setItemChecked(targetPosition, true);
        } else if (checkedPosition == targetPosition) {
            setItemChecked(mobilePosition, true);
        }

        Collections.swap(cheeseList, mobilePosition, targetPosition);
        mobilePosition = targetPosition;

        adapter.notifyDataSetChanged();
    }

    /**
     * Scrolls on when the dragged row reaches the top or bottom edge of the list.
     */
    private void handleMobileCellScroll() {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();

        if (hoverCellCurrentBounds.top <= 0 && offset > 0) {
            smoothScrollBy(-smoothScrollAmountAtEdge, 0);
        } else if (hoverCellCurrentBounds.bottom >= height && offset + extent < range) {
            smoothScrollBy(smoothScrollAmountAtEdge, 0);
        }
    }

    private void touchEventsEnded() {
        activePointerId = INVALID_POINTER_ID;

        if (cellIsMobile) {
            cellIsMobile = false;
            mobilePosition = INVALID_POSITION;
            hoverCell = null;

            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(VISIBLE);
            }

            invalidate();
        }
    }
}
