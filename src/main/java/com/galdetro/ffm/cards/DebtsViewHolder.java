/*
 * Shows a list card of documents filtered by employee, customer, visit, document type and card id,
 * with a create button that calls open without a document. getData loads the rows from a cursor.
 * load hides or shows the create button based on the returned count, AllowMany,
 * DocumentsCountLimit and the state of the first row.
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

public class DebtsViewHolder extends ListViewHolder<DocumentData> {
    public DebtsViewHolder(NativeArray cards, int employeeId, int customerId, String visitId, boolean readOnly, View view) {
        super(cards, employeeId, customerId, visitId, readOnly, view);
        create.setOnClickListener(OnSingleClickListener.wrap(v -> open(null, null, false)));
    }

    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_list, parent, false);
    }

    @Override
    public void setEnabled(boolean enabled, boolean alpha) {
        super.setEnabled(enabled, alpha);
        // The create button follows the card's lock state.
        create.setEnabled(enabled);
    }

    @Override
    public void hideActions(boolean hideActions) {
        create.setVisibility(hideActions ? View.GONE : View.VISIBLE);
    }

    @Override
    public List<DocumentData> getData() {
        // The cursor is closed before the method returns, including on the empty path.
        Cursor c = DocumentData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), false);
        int count = c.getCount();
        List<DocumentData> res = new ArrayList<>(count);
        // Example: three rows in states 5, 12 and 8 come back as 15, 12 and 8.
        if (count > 0) {
            c.moveToFirst();
            do {
                int i = res.size() + 1;
                DocumentData doc = DocumentData.fromCursor(c);
                // every document except the last one gets state 15 when its state is at most 10
                if (i < count && doc.state <= 10)
                    doc.state = 15;
                res.add(doc);
            } while (c.moveToNext());
        } else {
            // With no rows, one new document of this type and card is returned, so the list always
            // has an entry.
            DocumentData doc = new DocumentData(getDocumentType());
            doc.cardId = getCardId(null);
            res.add(doc);
        }
        c.close();
        return res;
    }

    @Override
    public Class getActivityClass() {
        return GridActivity.class;
    }

    @Override
    public int load(final NativeObject config) {
        int res = super.load(config);
        int maxCount = getDocumentsCountLimit();
        // Create is hidden when the card is read-only, when documents exist and AllowMany is off,
        // or when the limit is reached, for example limit 3 with res 3; a limit of 0 sets no
        // limit. Otherwise it shows only if the first row's document has a state other than 0.
        if (readOnly || (res != 0 && !getAllowMany()) || (maxCount != 0 && res >= maxCount))
            create.setVisibility(View.GONE);
        else
            if (((DocumentData)listView.getChildAt(0).getTag()).state != 0)
                create.setVisibility(View.VISIBLE);
            else
                create.setVisibility(View.GONE);
        return res;
    }
}
