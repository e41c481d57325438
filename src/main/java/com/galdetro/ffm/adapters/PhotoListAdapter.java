/*
 * Shows photos held in a JavaScript array as a grid or a list in a RecyclerView, each item
 * carrying a base64 image in "photo" and an "id". The constructor sizes grid cells from the screen
 * width, and onCreateViewHolder picks the grid or list row layout from the same layout manager.
 * Each ViewHolder decodes its bitmap in apply and frees it in recycle, which runs before the next
 * apply and whenever RecyclerView recycles the holder. Clicking a row opens the camera screen for
 * that photo, and the delete button asks for confirmation before removing it.
 */
package com.galdetro.ffm.adapters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.galdetro.ffm.PhotoListActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.RoundedImageView;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder> {
    /**
     * Holds the array itself rather than a copy, so getData and the view see the same elements.
     */
    private final List<NativeObject> mDataset;
    private final RecyclerView.LayoutManager layoutManager;
    /**
     * Edge length for list rows; the constructor replaces it in grid mode.
     */
    private int imageSize = Utils.dpToPx(80);

    public PhotoListAdapter(NativeArray data, RecyclerView.LayoutManager lm) {
        this.layoutManager = lm;
        this.mDataset = data;

        if (lm instanceof GridLayoutManager) {
            // Screen width in pixels less 34dp of margin.
            int screenSize =
                    (int) (Resources.getSystem().getDisplayMetrics().widthPixels - Utils.dpToPx(34));

            int columns = (int)Math.ceil(screenSize / Utils.dpToPx(80));

            // The usable width split evenly by the column count, minus 8 pixels: 1000 pixels over
            // 4 columns gives 242.
            imageSize = screenSize / columns - 8;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = layoutManager instanceof GridLayoutManager ?
                R.layout.photo_list_item_grid : R.layout.photo_list_item_list;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(layout, parent,false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.apply(getItem(position));
    }

    public List<NativeObject> getData() {
        return mDataset;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public NativeObject getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The "id" value is read as text and parsed as an int.
        return Integer.parseInt(getItem(position).get("id").toString());
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.recycle();
    }

    public int getLastId() {
        int lastId = 0;

        for (int i = 0; i < mDataset.size(); i++) {
            // Largest id in the list, or 0 when the list is empty or no id is positive; ids 3, 7
            // and 5 give 7.
            lastId = Math.max(lastId, (int) getItemId(i));
        }

        return lastId;
    }

    /**
     * Returns the position of the first item having any of the given values, or -1.
     */
    public int findPosition(Map<String, String> values) {
        int position = -1;

        for (NativeObject item : mDataset) {
            // Advanced before the checks, so it holds the current item's index.
            position++;

            for (Map.Entry<String, String> entry : values.entrySet()) {
                Object value = item.get(entry.getKey());

                if (value == null) {
                    // The first key missing from an item ends the check for that item, so later
                    // entries are not tried on it.
                    break;
                }

                // Values are compared as strings: with {"id": "7"} and ids 3 then 7 the result is
                // 1.
                if (value.toString().equals(entry.getValue())) {
                    return position;
                }
            }
        }

        return -1;
    }

    /**
     * Inner class that reads imageSize from the adapter; its context is the PhotoListActivity from
     * the base holder.
     */
    public class ViewHolder extends BaseViewHolder<PhotoListActivity> {
        @BindView(R.id.photo) RoundedImageView photo;
        @Nullable @BindView(R.id.content) DynamicLayout content;
        @Nullable @BindView(R.id.action_delete) ImageButton action_delete;

        private NativeObject data;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);

            // Only layouts with a content view get the JSON layout, and a load failure is logged
            // and shown in that view.
            if (content != null) {
                try {
                    content.inflate(Utils.getLayout("photo_list_item.json"));
                } catch (Exception e) {
                    Exceptions.log(e);
                    content.setError(e);
                }
            }

            if (action_delete != null) {
                // Read-only screens hide the delete button.
                action_delete.setVisibility(
                        context.readOnly ? View.GONE : View.VISIBLE);
            }

            v.setOnClickListener(OnSingleClickListener.wrap(iv -> {
                // A missing barcode is passed as null, as getComment does for a missing comment;
                // the value 2 and the photo view go to openCamera as given.
                context.openCamera(data.get("id").toString(),
                                   data.get("photo").toString(),
                                   getComment(),
                        data.get("barcode") != null ? data.get("barcode").toString() : null,
                        context.getScriptProxy().getBarcodeDescription(data),
                        getBarcodeBox(),
                        2, photo);
            }));
        }

        @OnClick(R.id.action_delete)
        @Optional
        public void onDelete() {
            // The dialog opens only when preventDoubleClick returns true.
            if (context.preventDoubleClick()) {
                context.showDialog(new AlertDialog.Builder(context)
                        .setTitle(R.string.MTK_PhotoActivity_PhotoDeleting)
                        .setMessage(R.string.MTK_PhotoActivity_DeletePhoto)
                        .setIcon(R.drawable.ic_warning)
                        .setCancelable(false) // This blocks the 'BACK' button
                        .setPositiveButton(R.string.MTK_String_Delete, (dialog, which) -> {
                            // Removal is by the bound item's numeric id, not by its position.
                            int id = Integer.parseInt(data.get("id").toString());

                            context.removeImage(id);
                        })
                        .setNegativeButton(R.string.MTK_String_Cancel, null));
            }
        }

        private Bitmap getPhoto() {
            return PhotoUtils.bitmapFromBase64(data.get("photo").toString());
        }

        private String getComment() {
            if (data.get("comment") != null) {
                return data.get("comment").toString();
            }

            return null;
        }

        private Rect getBarcodeBox() {
            Rect barcodeBox = null;

            // Stays null unless the item has a barcodeBox object, whose four edges must be
            // numbers.
            if (data.has("barcodeBox", data)) {
                NativeObject box = (NativeObject) data.get("barcodeBox", data);

                int left = ((Number)box.get("left")).intValue();
                int top = ((Number)box.get("top")).intValue();
                int right = ((Number)box.get("right")).intValue();
                int bottom = ((Number)box.get("bottom")).intValue();

                barcodeBox = new Rect(left, top, right, bottom);
            }

            return barcodeBox;
        }

        void apply(NativeObject item) {
            this.data = item;

            // Every row takes the size computed for the current layout manager before its image is
            // set.
            photo.getLayoutParams().height = imageSize;

            // Frees the bitmap left from the previous item before the new one is decoded.
            recycle();

            photo.setImageBitmap(getPhoto());

            // Layouts with a content view show the item through the script proxy; otherwise the
            // comment is put on the photo view.
            if (content != null) {
                context.getScriptProxy().applyItemData(data, content);
            } else {
                photo.setComment(getComment());
            }
        }

        void recycle() {
            // The drawable is cast to RoundedDrawable to reach its source bitmap.
            RoundedDrawable image = (RoundedDrawable)photo.getDrawable();

            if (image != null) {
                Bitmap bitmap = image.getSourceBitmap();

                if (bitmap != null) {
                    bitmap.recycle();
                }

                // Cleared after recycling, so the view never draws the recycled bitmap.
                photo.setImageDrawable(null);
            }
        }

        /**
         * Fades the photo from alpha 1 to 0.2 and back twice, 200 ms per pass, about 800 ms in
         * all, ending fully opaque.
         */
        public void blink() {
            Animation animation = new AlphaAnimation(1, 0.2f);
            animation.setDuration(200);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(3);

            photo.startAnimation(animation);
        }
    }
}
