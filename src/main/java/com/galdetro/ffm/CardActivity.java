package com.galdetro.ffm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.adapters.CardAdapter;
import com.galdetro.ffm.cards.CardViewHolder;
import com.galdetro.ffm.cards.DriveViewHolder;
import com.galdetro.ffm.cards.ImageViewHolder;
import com.galdetro.ffm.cards.ListViewHolder;
import com.galdetro.ffm.cards.LocationViewHolder;
import com.galdetro.ffm.cards.RecognitionViewHolder;
import com.galdetro.ffm.cards.SignatureViewHolder;
import com.galdetro.ffm.cards.TaskViewHolder;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.proxy.CardScriptProxy;

import java.util.UUID;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * The cards of one visit, driven by the cards.js script module. The script hands its card list
 * (the workflow structure) over with setWorkflowStructure while it renders; each card opens its
 * screens with its adapter position as the request code, so every result goes back to the card
 * at that position. Leaving returns 4 when the visit has been closed, so the visit list uploads
 * or syncs it, and RESULT_OK otherwise.
 */
public class CardActivity extends BaseActivity<CardScriptProxy> {
    @BindView(R.id.cards)
    public RecyclerView cards;

    protected final String DATA_STATE = "data_state";

    private NativeArray structure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new visit gets its id here, before the script reads the extras, so the script and
        // the cards work on the same visit.
        if (getIntent().getStringExtra("VisitId") == null)
            getIntent().putExtra("VisitId", UUID.randomUUID().toString());

        setContentView(R.layout.activity_card);
        ButterKnife.bind(this);
        loadScriptModule(CardScriptProxy.class, "cards.js", savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, CardScriptProxy scriptProxy) {
        scriptProxy.init(scriptProxy.getState(savedInstanceState, DATA_STATE));
    }

    /**
     * The script's config may name the screen in "title".
     */
    @Override
    public void startup(NativeObject config) {
        Object title = config.get("title");
        if (title != null)
            setTitle(title.toString());
        cards.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * A card works out its own state (Completed, Skip) when it loads, and its lock and required
     * marker from the states of the other cards, also of cards after it (LockBy, UnlockBy). So
     * every card is loaded once outside the list before the list binds the ones it shows.
     */
    public void afterRender() {
        CardAdapter adapter = getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++)
            adapter.createDummyViewHolder(position);
    }

    /**
     * A new list gets a new adapter. CardViewHolder.reload hands the same list back after a
     * change, when the adapter has already been told to rebind.
     */
    public void setWorkflowStructure(NativeArray structure) {
        if (structure == this.structure && getAdapter() != null)
            return;
        this.structure = structure;
        cards.setAdapter(new CardAdapter(this, getEmployeeId(), getCustomerId(), getVisitId(), isReadOnly(), structure));
    }

    public CardAdapter getAdapter() {
        return (CardAdapter) cards.getAdapter();
    }

    public int getWorkflowId() {
        return getIntent().getIntExtra("WorkflowId", -1);
    }

    private int getCustomerId() {
        return getIntent().getIntExtra("CustomerId", 0);
    }

    private UUID getVisitId() {
        return UUID.fromString(getIntent().getStringExtra("VisitId"));
    }

    private boolean isReadOnly() {
        return getIntent().getBooleanExtra("ReadOnly", false);
    }

    /**
     * The request code is the position of the card that opened the screen. A card whose view is
     * not laid out (the list was rebuilt meanwhile) gets a holder built for it outside the list.
     */
    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
        CardAdapter adapter = getAdapter();
        if (adapter != null && requestCode >= 0 && requestCode < adapter.getItemCount()) {
            CardViewHolder holder = (CardViewHolder) cards.findViewHolderForAdapterPosition(requestCode);
            if (holder == null)
                holder = adapter.createDummyViewHolder(requestCode);
            onCardResult(holder, requestCode, resultCode, data);
            holder.reload();
        }
        super.onActivityResultLock(requestCode, resultCode, data);
    }

    /**
     * Photos and signatures come back with "DocumentID" and, unless they were deleted, the
     * "Thumbnail" to store. Document lists reread their documents; a task saved by its form
     * ("DocumentId") blinks in its card once the list has bound its rows again.
     */
    private void onCardResult(CardViewHolder holder, int requestCode, int resultCode, Intent data) {
        if (holder instanceof RecognitionViewHolder) {
            ((RecognitionViewHolder) holder).recognition(requestCode, resultCode, data);
        } else if (holder instanceof DriveViewHolder) {
            // An outside file viewer gives back no intent.
            ((DriveViewHolder) holder).onActivityResult(data != null ? data : new Intent());
        } else if (holder instanceof ListViewHolder) {
            ((ListViewHolder<?>) holder).loadData();
            if (holder instanceof TaskViewHolder && data != null && data.getStringExtra("DocumentId") != null) {
                int cardId = holder.getCardId(null);
                UUID documentId = UUID.fromString(data.getStringExtra("DocumentId"));
                cards.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        CardViewHolder task = (CardViewHolder) cards.findViewHolderForAdapterPosition(getAdapter().getPositionByCardId(cardId));
                        if (task instanceof TaskViewHolder) {
                            cards.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ((TaskViewHolder) task).blink(documentId);
                        }
                    }
                });
            }
        } else if (resultCode == RESULT_OK && data != null && data.getStringExtra("DocumentID") != null) {
            UUID documentId = UUID.fromString(data.getStringExtra("DocumentID"));
            String thumbnail = data.getStringExtra("Thumbnail");
            if (holder instanceof ImageViewHolder) {
                if (thumbnail != null)
                    ((ImageViewHolder) holder).addImage(documentId, data.getStringExtra("Comment"), thumbnail);
                else
                    ((ImageViewHolder) holder).removeImage(documentId);
            } else if (holder instanceof LocationViewHolder) {
                if (thumbnail != null)
                    ((LocationViewHolder) holder).addImage(documentId, thumbnail, data.getStringExtra("Comment"), data.getIntExtra("Flags", 0));
                else
                    ((LocationViewHolder) holder).removeImage();
            } else if (holder instanceof SignatureViewHolder) {
                if (thumbnail != null)
                    ((SignatureViewHolder) holder).addSignature(documentId, thumbnail);
                else
                    ((SignatureViewHolder) holder).removeSignature();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * The script's "back" may keep the screen open. A visit closed on an editable screen
     * returns 4.
     */
    public void back() {
        if (preventDoubleClick()) {
            CardScriptProxy scriptProxy = getScriptProxy();
            if (scriptProxy != null) {
                scriptProxy.back(mayClose -> {
                    if (mayClose)
                        Utils.navigateUpResult(this, !isReadOnly() && scriptProxy.getVisitClose() ? 4 : RESULT_OK);
                });
            }
        }
    }
}
