/*
 * Shows a visit's cards in a RecyclerView, choosing a holder class for each card from the class
 * name in its CardViewHolder field. Each holder class is wrapped in a CardCreator that finds its
 * constructor and a static getView method by reflection. To create a holder, getView first builds
 * the view, which is then passed to the constructor along with the visit's data and identifiers.
 * Binding, recycling, and window attach and detach are forwarded to the holder's own lifecycle
 * methods.
 */
package com.galdetro.ffm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.cards.CardViewHolder;
import com.galdetro.ffm.cards.DebtsViewHolder;
import com.galdetro.ffm.cards.DriveViewHolder;
import com.galdetro.ffm.cards.EditTextViewHolder;
import com.galdetro.ffm.cards.GridViewHolder;
import com.galdetro.ffm.cards.GroupViewHolder;
import com.galdetro.ffm.cards.ImageViewHolder;
import com.galdetro.ffm.cards.LocationInViewHolder;
import com.galdetro.ffm.cards.LocationOutViewHolder;
import com.galdetro.ffm.cards.LocationViewHolder;
import com.galdetro.ffm.cards.MessageViewHolder;
import com.galdetro.ffm.cards.NullViewHolder;
import com.galdetro.ffm.cards.RecognitionViewHolder;
import com.galdetro.ffm.cards.SignatureViewHolder;
import com.galdetro.ffm.cards.SkipViewHolder;
import com.galdetro.ffm.cards.TaskViewHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {
    private final List<CardCreator<?>> viewHolders;

    private final CardActivity context;
    private final int employeeId;
    private final int customerId;
    private final String visitId;
    private final boolean readOnly;
    private final NativeArray data;

    public CardAdapter(CardActivity context, int employeeId, int customerId, UUID visitId, boolean readOnly, NativeArray data) {
        // Each creator's position in this list is its view type, so reordering entries changes
        // which type numbers map to which holders; index 0 is the fallback type.
        viewHolders = new ArrayList<CardCreator<?>>() {{
            add(new CardCreator<>(NullViewHolder.class));
            add(new CardCreator<>(GridViewHolder.class));
            add(new CardCreator<>(TaskViewHolder.class));
            add(new CardCreator<>(ImageViewHolder.class));
            add(new CardCreator<>(RecognitionViewHolder.class));
            add(new CardCreator<>(DebtsViewHolder.class));
            add(new CardCreator<>(DriveViewHolder.class));
            add(new CardCreator<>(MessageViewHolder.class));
            add(new CardCreator<>(GroupViewHolder.class));
            add(new CardCreator<>(EditTextViewHolder.class));
            add(new CardCreator<>(LocationViewHolder.class));
            add(new CardCreator<>(LocationInViewHolder.class));
            add(new CardCreator<>(LocationOutViewHolder.class));
            add(new CardCreator<>(SignatureViewHolder.class));
            add(new CardCreator<>(SkipViewHolder.class));
        }};

        this.context = context;
        this.employeeId = employeeId;
        this.customerId = customerId;
        this.visitId = visitId.toString();
        this.readOnly = readOnly;
        this.data = data;

        // Stable ids rely on every card having a unique CardId, which getItemId reads.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a card naming "TaskViewHolder" matches the third creator and gets view type
        // 2, while a name not in the list gets 0, the NullViewHolder entry.
        String viewHolderName = ((NativeObject)data.get(position)).get("CardViewHolder").toString();
        int index = 0;
        for (CardCreator<?> vh : viewHolders) {
            if(vh.getName().equals(viewHolderName)) return index;
            ++index;
        }
        return 0;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewHolders.get(viewType).getViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        holder.load((NativeObject) data.get(position));
    }

    @Override
    public void onViewRecycled(@NonNull CardViewHolder holder) {
        holder.recycle();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull CardViewHolder holder) {
        holder.detach();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull CardViewHolder holder) {
        holder.attach();
    }

    @Override
    public int getItemCount() { return data.size(); }

    @Override
    public long getItemId(int position) {
        // CardId must be held as an Integer for this cast to succeed; it is then widened to long.
        return (int) ((NativeObject)data.get(position)).get("CardId");
    }

    /**
     * Linear scan; returns -1 when no card has that id.
     */
    public int getPositionByCardId(long id) {
        for(int i=0; i<getItemCount(); i++) {
            if(getItemId(i) == id) return i;
        }
        return -1;
    }

    /**
     * Builds and loads a holder outside the RecyclerView, passing a null parent to getView, so
     * this adapter never attaches or recycles it.
     */
    public CardViewHolder createDummyViewHolder(int position) {
        CardViewHolder vh = viewHolders.get(getItemViewType(position)).getViewHolder(null);
        vh.load((NativeObject) data.get(position));
        return vh;
    }

    /**
     * Non-static so getViewHolder can read the adapter's data, identifiers and activity. Those
     * fields are assigned after the creators are built, but they are only read when a holder is
     * created.
     */
    public class CardCreator<T extends CardViewHolder> {
        private Constructor<T> ctor;
        private Method getView;
        private String name;

        CardCreator(Class<T> cls) {
            try {
                // Every holder class must declare a constructor taking the data array, employee
                // id, customer id, visit id string, read-only flag and prebuilt view, plus a
                // public getView(Context, ViewGroup).
                ctor = cls.getDeclaredConstructor(NativeArray.class, Integer.TYPE, Integer.TYPE, String.class, Boolean.TYPE, View.class);
                getView = cls.getMethod("getView", Context.class, ViewGroup.class);
                name = cls.getSimpleName();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                // If either lookup fails, the creator is named NullViewHolder, so no card can
                // select it by its own class name.
                name = "NullViewHolder";
            }
        }

        String getName() { return name; }

        CardViewHolder getViewHolder(ViewGroup parent) {
            try {
                // getView is invoked with a null receiver, so it must be static; any failure here
                // is printed and null is returned instead of a holder.
                return ctor.newInstance(data, employeeId, customerId, visitId, readOnly, getView.invoke(null, context, parent));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
