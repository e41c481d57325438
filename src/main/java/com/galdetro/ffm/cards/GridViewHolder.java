/*
 * Manages a list card whose rows are DocumentData records and whose create button opens a new
 * document through GridActivity. getData reads the rows from the DocumentData cursor, and load
 * then shows the create button only on editable cards that can take another document.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetro.ffm.GridActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.entity.DocumentData;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class GridViewHolder extends ListViewHolder<DocumentData> {

    public GridViewHolder(NativeArray cards, int employeeID, int customerID, String description, boolean readOnly, View itemView) {
        super(cards, employeeID, customerID, description, readOnly, itemView);
        // The create button opens with no item and no document and without forcing read-only; the
        // OnSingleClickListener wrapper guards against repeated taps.
        create.setOnClickListener(OnSingleClickListener.wrap((v) -> open(null, null, false)));
    }

    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_list, parent, false);
    }

    @Override
    public void setEnabled(boolean enabled, boolean showButtons) {
        super.setEnabled(enabled, showButtons);
        create.setEnabled(enabled);
    }

    @Override
    public void hideActions(boolean hide) {
        // load sets the create button's visibility again from its own rules on each call.
        create.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public List<DocumentData> getData() {
        Cursor cursor = DocumentData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), false);
        int count = cursor.getCount();
        List<DocumentData> items = new ArrayList<>(count);

        // The skip flag is cleared only when rows exist; with no rows it is left unchanged here.
        if (count > 0) {
            cursor.moveToFirst();
            do {
                DocumentData documentData = DocumentData.fromCursor(cursor);
                items.add(documentData);
            } while (cursor.moveToNext());
            setSkip(false);
        }
        cursor.close();

        return items;
    }

    @Override
    public Class getActivityClass() {
        return GridActivity.class;
    }

    @Override
    public int load(NativeObject card) {
        int count = super.load(card);
        int docsCount = getDocumentsCountLimit();

        // A docsCount of 0 means no cap. For example, with a limit of 3 and allowMany true, a
        // count of 2 shows the button and a count of 3 hides it. Without allowMany the button
        // shows only while the count is 0.
        if (!readOnly && (count == 0 || getAllowMany()) && (docsCount == 0 || count < docsCount)) {
            create.setVisibility(View.VISIBLE);
        } else {
            create.setVisibility(View.GONE);
        }

        return count;
    }
}
