/*
 * Manages a card that holds a single free-text document for the visit and switches between a
 * read-only TextView and an EditText. load reads the first matching DocumentData row, opens its
 * Document through the script proxy and shows the document's "text" content, or shows the card
 * description when no row exists. It returns 1 when a document is loaded and 0 otherwise. Tapping
 * the text or the status area enters edit mode. Save sends the text to the proxy's saveText.
 * Delete removes the document after a confirmation dialog. Both save and delete then mark
 * completion and reload the card.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.entity.DocumentData;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.widget.StatusIndicator;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class EditTextViewHolder extends CardViewHolder {

    @BindView(R.id.status)
    StatusIndicator status;
    @BindView(R.id.action_delete)
    ImageButton action_delete;
    @BindView(R.id.text_edit)
    EditText text_edit;
    @BindView(R.id.text_view)
    TextView text_view;
    @BindView(R.id.action_save)
    AppCompatButton action_save;
    @BindView(R.id.action_cancel)
    AppCompatButton action_cancel;

    @BindView(R.id.status_layout)
    LinearLayout status_layout;

    /**
     * Both fields are set by load from the first cursor row and are cleared together when no row
     * is found; saveText reads documentData to decide whether an existing document id is passed.
     */
    private Document document;
    private DocumentData documentData;

    public EditTextViewHolder(NativeArray cards, int employeeID, int customerID, String description, boolean readOnly, View itemView) {
        super(cards, employeeID, customerID, description, readOnly, itemView);
    }

    @Override
    public int load(NativeObject card) {
        super.load(card);

        // Every load starts in view mode, so a reload after save or delete hides the editor and
        // the keyboard.
        editMode(false);

        // Only the first row is used; any further rows for this card are ignored.
        Cursor cursor = DocumentData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), true);
        if (cursor.moveToFirst()) {
            documentData = DocumentData.fromCursor(cursor);

            document = context.getScriptProxy().openDocument(documentData.documentId);
            if (document != null) {
                setCompleted(CompletedState.Filled);

                status.state(documentData.state, false);
                // The delete button appears only for documents in state 10 on editable cards.
                action_delete.setVisibility(documentData.state == 10 && !readOnly ? View.VISIBLE : View.GONE);

                String ss = document.getContent().get("text").toString();

                text_edit.setText(ss);
                text_view.setText(ss);

            } else {
                // A row whose document cannot be opened returns 0 early, so checkCardState is
                // skipped and the views keep whatever the previous bind left in them.
                cursor.close();
                return 0;
            }

        } else {
            documentData = null;
            document = null;

            setCompleted(CompletedState.Empty);

            status.state(0, false);
            action_delete.setVisibility(View.GONE);

            text_edit.setText(null);
            // With no document the editor is cleared and the view shows the card description
            // instead.
            text_view.setText(getDescription());

            // An empty card in read-only mode is flagged to be skipped.
            if (readOnly) setSkip(true);
        }

        cursor.close();

        checkCardState();

        return document != null ? 1 : 0;
    }

    /**
     * Toggles the text and editor views and the save and cancel buttons together. Entering edit
     * mode requests focus at once, then waits 200 ms before scrolling the card list to this
     * position and showing the keyboard. The cast requires context to be a CardActivity.
     */
    void editMode(boolean active) {
        text_edit.setVisibility(active ? View.VISIBLE : View.GONE);
        text_view.setVisibility(active ? View.GONE : View.VISIBLE);
        action_save.setVisibility(active ? View.VISIBLE : View.GONE);
        action_cancel.setVisibility(active ? View.VISIBLE : View.GONE);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (active) {
            text_edit.requestFocus();
            text_edit.postDelayed(() -> {
                ((CardActivity) context).cards.scrollToPosition(getBindingAdapterPosition());
                imm.showSoftInput(text_edit, 0);
            }, 200);
        } else {
            text_edit.clearFocus();
            imm.hideSoftInputFromWindow(text_edit.getWindowToken(), 0);
        }
    }

    @OnClick({R.id.text_view, R.id.status_layout})
    public void clickText() {
        editMode(true);
    }

    @OnClick(R.id.action_delete)
    public void deleteText() {
        // preventDoubleClick gates the dialog so repeated taps do not stack confirmations.
        if (context.preventDoubleClick()) {
            context.showDialog(new AlertDialog.Builder(context)
                    .setTitle(R.string.MTK_EditTextViewHolder_RemoveText)
                    .setMessage(R.string.MTK_EditTextViewHolder_DelComment)
                    .setNegativeButton(R.string.MTK_String_Cancel, null)
                    .setPositiveButton(R.string.MTK_String_Delete, (dialog, which) -> {
                        document.remove();

                        setCompleted(CompletedState.Empty);
                        reload();
                    }));
        }
    }

    @OnClick(R.id.action_cancel)
    public void cancelText() {
        // Cancel writes nothing; it only asks the adapter to refresh every item, which drops the
        // unsaved edit.
        context.getAdapter().notifyDataSetChanged();
    }

    @OnClick(R.id.action_save)
    public void saveText() {
        // Text that is empty or only whitespace is not sent. The documentId is null when the card
        // has no document yet.
        if (text_edit.getText().toString().trim().length() > 0) {
            context.getScriptProxy().saveText(documentData != null ? documentData.documentId : null, getDocumentType(), getCardId(null), text_edit.getText().toString());
        }

        setCompleted(CompletedState.Filled);

        reload();
    }

    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_edittext, parent, false);
    }

    @Override
    public void setEnabled(boolean enabled, boolean showButtons) {
        super.setEnabled(enabled, showButtons);

        // The enabled flag controls whether the text and status areas accept taps and whether
        // delete is enabled.
        status_layout.setClickable(enabled);
        text_view.setClickable(enabled);
        action_delete.setEnabled(enabled);
    }

    @Override
    public void hideActions(boolean hide) {
        // Whatever the hide argument, taps on text and status are turned off and the delete button
        // is hidden.
        status_layout.setClickable(false);
        text_view.setClickable(false);
        action_delete.setVisibility(View.GONE);
    }

}
