/*
 * Renders a card as a vertical list of documents of type T, which the subclass supplies through
 * getData. load first runs the base load. It then calls loadData, which either sets the card's
 * completion state or, in read-only mode, marks the card skipped. Finally it builds one inflated
 * row per document, with 1dp dividers between rows. Each row's DynamicLayout is inflated from the
 * card's JSON layout and then filled by the CardActivity's script proxy. Tapping a row opens the
 * subclass's activity through open. Deleting goes through the script proxy and then rebuilds the
 * rows, and the context is cast to CardActivity throughout.
 */
package com.galdetro.ffm.cards;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;

import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DocumentData;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public abstract class ListViewHolder<T extends DocumentData> extends CardViewHolder {

    @BindView(R.id.listView)
    LinearLayout listView;

    @BindView(R.id.create)
    AppCompatButton create;

    /**
     * Set by loadData. It becomes null when a read-only card has no document with a state above 0,
     * and load then returns 0 without building rows.
     */
    public List<T> data;

    public ListViewHolder(NativeArray config, int employeeId, int customerId, String cardId, boolean readOnly, View view) {
        super(config, employeeId, customerId, cardId, readOnly, view);
    }

    public abstract List<T> getData();
    public abstract Class getActivityClass();

    public void loadData() {
        data = getData();
        if (!this.readOnly) {
            boolean filled = true;
            CompletedState completed = CompletedState.Empty;
            // Each state above 5 sets Filled and the loop keeps going, so a later document can
            // still override the result. A state of 5 gives Temp and stops the loop. With
            // getRequiredFillAll, any state below 5 gives Empty and stops. For example, states 6,3
            // give Filled without fill-all and Empty with it, while 6,5,7 give Temp either way. An
            // empty list stays Empty.
            for (DocumentData doc : data) {
                if (doc.state > 5)
                    completed = CompletedState.Filled;
                else if (doc.state == 5) {
                    completed = CompletedState.Temp;
                    break;
                } else if (getRequiredFillAll()) {
                    completed = CompletedState.Empty;
                    break;
                } else
                    filled = false;
            }
            if (getRequiredFillAll())
                setCompleted(!filled || completed != CompletedState.Filled ? completed : CompletedState.Filled);
            else
                setCompleted(completed);
        } else {
            // The card is skipped when every document has a state of 0 or below, which includes
            // the case of an empty list.
            boolean empty = true;
            for (DocumentData doc : data) {
                if (doc.state > 0) {
                    empty = false;
                }
            }
            if (empty) {
                setSkip(true);
                data = null;
            }
        }
    }

    @Override
    public int load(NativeObject data) {
        super.load(data);

        // Old rows are cleared first so that loading again does not stack a second copy of the
        // list.
        listView.removeAllViews();
        create.setText(getCreateButtonText(((CardActivity) context).getString(R.string.MTK_ListViewHolder_CreateButtonText)));
        loadData();
        checkCardState();
        if (this.data == null)
            return 0;

        // A limit of 0 or below means no limit. For example, a limit of 3 with 3 documents passes
        // true, and a limit of 0 passes true only when getAllowMany is false.
        hideActions(getDocumentsCountLimit() > 0 && this.data.size() >= getDocumentsCountLimit() || !getAllowMany());

        for (T doc : this.data) {
            // Every row except the first gets a divider before it, so the children go row,
            // divider, row. Document i therefore sits at child index 2*i, which blink depends on.
            int count = listView.getChildCount();
            if (count > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(((CardActivity) context).getResources().getColor(R.color.divider));
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(1)));
                listView.addView(divider);
            }

            View view = LayoutInflater.from(context).inflate(R.layout.card_item, listView, false);
            DynamicLayout dynamic = view.findViewById(R.id.content);

            // A bad layout is shown as an error inside that one row. The row is still bound and
            // added, so the rest of the list keeps rendering.
            try {
                dynamic.inflate(getJsonLayout());
            } catch (Exception ex) {
                Exceptions.log(ex);
                dynamic.setError(ex);
            }

            applyDefault(doc, view);
            ((CardActivity) context).getScriptProxy().applyCardData(this, doc, dynamic);
            // The row carries its document in its tag.
            view.setTag(doc);
            listView.addView(view);
        }

        return this.data.size();
    }

    /**
     * position is a document index, and doubling it skips the dividers. The status view fades from
     * full to 0.2 alpha in 200 ms. It repeats 3 more times in reverse, for 4 runs and about 800
     * ms, and ends at full alpha.
     */
    public void blink(int position) {
        View view = listView.getChildAt(position * 2);
        if (view != null) {

            Animation animation = new AlphaAnimation(1, (float) 0.2);
            animation.setDuration(200);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(3);
            view.findViewById(R.id.status).startAnimation(animation);
        }
    }

    /**
     * A tap opens the document read-only once its state is 15 or more. A row is clickable when its
     * state is above 3 or the card is not locked. The delete button is shown only for states 5 and
     * 10, on a card that is neither read-only nor locked.
     */
    public void applyDefault(T doc, View view) {
        ((StatusIndicator) view.findViewById(R.id.status)).state(doc.state, false);

        view.setOnClickListener(OnSingleClickListener.wrap(v -> open(doc, doc.itemId, doc.state >= 15)));
        view.setClickable(doc.state > 3 || !getLock());

        ImageButton delete = view.findViewById(R.id.action_delete);
        if (delete != null) {
            if ((doc.state == 5 || doc.state == 10) && !readOnly && !getLock()) {
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(OnSingleClickListener.wrap(v -> {
                    ((CardActivity) context).showDialog(new AlertDialog.Builder(context)
                            .setTitle(R.string.MTK_CardActivity_Deleting)
                            .setMessage(R.string.MTK_ListViewHolder_applyDefault_DeleteDocument)
                            .setNegativeButton(R.string.MTK_String_Cancel, null)
                            .setPositiveButton(R.string.MTK_String_Delete, (dialog, which) -> removeDocument(doc)));
                }));
            }
            else
                delete.setVisibility(View.GONE);
        }
    }

    public void removeDocument(T doc) {
        // The list is refreshed only when the script proxy reports the removal succeeded. loadData
        // runs first so the completion state matches the remaining documents before reload.
        if(((CardActivity) context).getScriptProxy().removeDocument(doc.documentId)) {
            loadData();
            reload();
        }
    }

    /**
     * The ReadOnly extra is true when the row asked for it, when the holder is read-only, or when
     * the card is locked. The config array is sent as a JSON string, and the adapter position is
     * used as the request code for the result.
     */
    void open(T data, Integer itemId, boolean readOnly1) {
        Intent intent = new Intent(context, getActivityClass())
                .putExtra("Config", NativeJSON.stringify(Context.getCurrentContext(), config, config, null, null).toString())
                .putExtra("EmployeeId", employeeId)
                .putExtra("CustomerId", customerId)
                .putExtra("WorkflowId", ((CardActivity) context).getWorkflowId())
                .putExtra("CardId", getCardId(null))
                .putExtra("VisitId", visitId)
                .putExtra("ReadOnly", readOnly1 || readOnly || getLock())
                .putExtra("PrefilledData", ((CardActivity) context).getScriptProxy().preparePrefilledData(getDocumentType(), Integer.valueOf(customerId)))
                .putExtra("TaskId", itemId);
        // A new document has no documentId, so no DocumentId extra is sent for it.
        if (data != null && data.documentId != null)
            intent.putExtra("DocumentId", data.documentId.toString());
        Utils.navigateForResult(context, intent, getBindingAdapterPosition());
    }

}
