/*
 * Manages a card that shows a grid of photo thumbnails for its documents and a button that opens
 * PhotoActivity to take a new photo. load frees the old bitmaps, reads DocumentData rows, decodes
 * each document's base64 "image" into a PhotoImageView sized to the screen width, and derives
 * completion from the lowest document state. Tapping a thumbnail reopens that document in
 * PhotoActivity, editable only while the card is writable, the state is at most 10 and the card is
 * unlocked. addImage and removeImage pass changes to the script proxy and update completion.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.gridlayout.widget.GridLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.galdetro.ffm.PhotoActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DocumentData;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.widget.PhotoImageView;

import java.util.UUID;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class ImageViewHolder extends CardViewHolder {

    @BindView(R.id.grid)
    GridLayout grid;
    @BindView(R.id.make_photo)
    AppCompatButton make_photo;

    public ImageViewHolder(NativeArray cards, int employeeID, int customerID, String description, boolean readOnly, View itemView) {
        super(cards, employeeID, customerID, description, readOnly, itemView);
    }

    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_image, parent, false);
    }

    @Override
    public void setEnabled(boolean enabled, boolean showButtons) {
        super.setEnabled(enabled, showButtons);
        make_photo.setEnabled(enabled);
    }

    @Override
    public void hideActions(boolean hide) {
        make_photo.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.make_photo)
    public void makePhoto() {
        if (context.preventDoubleClick()) {
            // newImage
            openPhoto(null, true, 10);
        }
    }

    /**
     * A null document gets a new random UUID as DocumentID and no thumbnail, comment or Editable
     * extras. An existing document sends its id, image, comment and the editable flag. ItemID is
     * always "0".
     */
    public void openPhoto(Document document, boolean editable, int state) {
        Intent intent = new Intent(context, PhotoActivity.class)
                .putExtra("EmployeeID", employeeId)
                .putExtra("CustomerID", customerId)
                .putExtra("ItemID", "0")
                .putExtra("DisableComment", getDisableComment());

        if (document != null) {
            intent.putExtra("DocumentID", document.getDocumentID())
                    .putExtra("Thumbnail", document.getContent().get("image").toString())
                    .putExtra("Editable", editable)
                    .putExtra("Comment", getComment(document.getContent()));
        } else {
            intent.putExtra("DocumentID", UUID.randomUUID().toString());
        }

        // The adapter position serves as the request code for the result.
        Utils.navigateForResult(context, intent, getBindingAdapterPosition());
    }

    public void addImage(UUID documentID, String comment, String photo) {
        context.getScriptProxy().addImage(getCardId(null), documentID, comment, photo);
        setCompleted(CompletedState.Filled);
    }

    public void removeImage(UUID documentID) {
        context.getScriptProxy().removeDocument(documentID);
        // The child count still includes the removed photo, so a count of 1 means the grid is
        // about to become empty and the card is marked empty.
        if (grid.getChildCount() - 1 < 1) {
            setCompleted(CompletedState.Empty);
        }
    }

    private String getComment(NativeObject imageObject) {
        if (imageObject.get("comment") != null) {
            return imageObject.get("comment").toString();
        }
        return null;
    }

    /**
     * Returns null when "count" is absent; a value that is not numeric throws
     * NumberFormatException.
     */
    private Integer getCount(NativeObject objectID) {
        if (objectID.get("count") != null) {
            return Integer.parseInt(objectID.get("count").toString());
        }
        return null;
    }

    @Override
    public void recycle() {
        super.recycle();
        recycleBitmaps();
    }

    /**
     * Iterates from the last child so that removing views does not shift the indices still to be
     * visited. Every child is cast to ImageView; each bitmap is recycled and its drawable cleared
     * before the view is removed.
     */
    private void recycleBitmaps() {
        for (int i = grid.getChildCount() - 1; i >= 0; i--) {
            ImageView imageView = (ImageView) grid.getChildAt(i);

            BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView.getDrawable());
            if (bitmapDrawable != null) {

                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }

                imageView.setImageDrawable(null);

            }
            grid.removeViewInLayout(imageView);
        }
    }

    @Override
    public int load(NativeObject card) {
        super.load(card);

        // The grid is emptied before being refilled so that reloads do not duplicate thumbnails.
        recycleBitmaps();

        Cursor cursor = DocumentData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), false);
        int count = cursor.getCount();
        // A limit of 0 never hides the button; with a limit of 5, a count of 5 hides it.
        boolean hide = getDocumentsCountLimit() > 0 && count >= getDocumentsCountLimit();

        hideActions(hide);

        ((ViewGroup.MarginLayoutParams) grid.getLayoutParams()).bottomMargin = readOnly || hide ? Utils.dpToPx(8) : 0;
        ((ViewGroup.MarginLayoutParams) grid.getLayoutParams()).topMargin = count > 0 || hide ? Utils.dpToPx(8) : 0;

        make_photo.setText(getCreateButtonText(context.getString(R.string.MTK_Action_Make_Photo)));

        if (!getSkip(null)) {
            setSkip(false);
        }

        // 0 stands for no state seen yet, so the first row's state replaces it.
        int lowestState = 0;

        if (count > 0) {
            cursor.moveToFirst();

            ((ViewGroup) grid.getParent()).measure(0, 0);
            // Example: a 1080 px screen at density 3 gives 1080 - 102 = 978 px of width and 240 px
            // per column, so 978 / 240 = 4 columns and an image size of 978 / 4 - 8 = 236 px.
            int gridWidth = Resources.getSystem().getDisplayMetrics().widthPixels - Utils.dpToPx(34);
            int columns = (int) Math.ceil(gridWidth / Utils.dpToPx(80));
            int imageSize = gridWidth / columns - 8;

            grid.setColumnCount(columns);

            do {
                DocumentData documentData = DocumentData.fromCursor(cursor);
                int documentState = documentData.state;

                //самый низший статус определяет состояние всей группы
                if (lowestState == 0) lowestState = documentData.state;

                // Example: states 10, 20 and 5 give a lowest state of 5.
                lowestState = Math.min(documentState, lowestState);

                // A document that fails to open or decode is logged and skipped, but its state has
                // already counted toward lowestState.
                try {
                    Document document = new Document();
                    document.open(documentData.documentId);

                    Bitmap bitmap = PhotoUtils.bitmapFromBase64(document.getContent().get("image").toString());
                    PhotoImageView imageView = new PhotoImageView(context);
                    imageView.setImageBitmap(bitmap);
                    imageView.setComment(getComment(document.getContent()));
                    imageView.setCount(getCount(document.getContent()));
                    imageView.setState(documentData.state);
                    imageView.setOnClickListener(OnSingleClickListener.wrap(v -> {
                        // Editability is checked at tap time, so a lock set after load still takes
                        // effect.
                        boolean editable = !readOnly && documentData.state <= 10 && !getLock();
                        openPhoto(document, editable, documentData.state);
                    }));

                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                    lp.width = imageSize;
                    lp.height = imageSize;
                    // A 4 px margin on each side adds up to the 8 px subtracted from imageSize.
                    lp.setMargins(4, 4, 4, 4);

                    grid.addView(imageView, lp);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());

        } else {
            if (readOnly) {
                setSkip(true);
            }
        }

        cursor.close();

        // The card is filled only when the lowest state is above 5; a lowest state of 5, or no
        // documents at all (state 0), gives Empty.
        setCompleted(lowestState > 5 ? CompletedState.Filled : CompletedState.Empty);

        checkCardState();

        // The returned count is the cursor's row count, including rows whose thumbnails failed to
        // load.
        return count;
    }
}
