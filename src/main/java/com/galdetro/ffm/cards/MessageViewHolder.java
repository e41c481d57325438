/*
 * A message card that shows the first stored message for this employee, customer and card,
 * rendered from HTML. When no message exists it marks the card skipped.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.MessageData;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class MessageViewHolder extends CardViewHolder {

    @BindView(R.id.message)
    TextView message;

    public MessageViewHolder(NativeArray config, int employeeId, int customerId, String cardId, boolean readOnly, View view) {
        super(config, employeeId, customerId, cardId, readOnly, view);
    }

    @Override
    public int load(final NativeObject data) {
        super.load(data);
        Cursor cursor = MessageData.getCursor(employeeId, customerId, getCardId(null));
        // The count is read before moving the cursor, so load returns the number of matching rows
        // even though only the first is shown.
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
            MessageData messageData = MessageData.fromCursor(cursor);
            message.setText(Utils.fromHtml(messageData.messageText));
        } else
            setSkip(true);
        // The cursor is closed on both paths before the card state is updated.
        cursor.close();
        // The completion state is always Empty, whether a message was found or not.
        setCompleted(CompletedState.Empty);
        checkCardState();
        return count;
    }

    /**
     * The view is inflated against parent for its layout params but not attached, so the caller
     * must add it.
     */
    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_message, parent, false);
    }
}
