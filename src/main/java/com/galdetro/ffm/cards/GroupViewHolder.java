/*
 * Manages a collapsible header card; tapping its title toggles the open state and reloads it. In
 * read-only mode load checks the visit's documents and marks the group as skippable unless a
 * document's card has a group id equal to this card's id. load always returns 0.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetro.ffm.R;
import com.galdetro.ffm.database.Database;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class GroupViewHolder extends CardViewHolder {

    public GroupViewHolder(NativeArray cards, int employeeID, int customerID, String description, boolean readOnly, View itemView) {
        super(cards, employeeID, customerID, description, readOnly, itemView);
        title.setOnClickListener(v -> {
            toggleIsOpen();
            reload();
        });
    }

    @Override
    public int load(NativeObject card) {
        super.load(card);

        if (readOnly) {
            boolean isEmpty = true;
            // Documents of types 0 and 19 are left out, so they never keep a group visible.
            Cursor docCursor = Database.query("SELECT CardID FROM MobileDocuments WHERE VisitID = ? AND PocketDocumentTypeID NOT IN (0, 19)", visitId);
            if (docCursor.moveToFirst()) {
                do {
                    int documentCardId = docCursor.getInt(0);
                    NativeObject respectiveCard = null;

                    // Each document's card is found by a linear search through cards, and the
                    // first card with a matching id is used.
                    for (Object child : cards) {
                        if (getCardId((NativeObject) child) == documentCardId) {
                            respectiveCard = (NativeObject) child;
                            break;
                        }
                    }

                    // The scan stops at the first document that belongs to this group; documents
                    // whose card is not found are passed over.
                    if (respectiveCard != null && getCardId(null).equals(getGroupId(respectiveCard))) {
                        isEmpty = false;
                        break;
                    }
                } while (docCursor.moveToNext());
            }
            docCursor.close();
            setSkip(isEmpty);
        }

        checkCardState();
        return 0;
    }

    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_group, parent, false);
    }

}
