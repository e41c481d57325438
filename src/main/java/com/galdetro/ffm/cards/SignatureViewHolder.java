/*
 * Drives a signature card. load inflates the card's JSON layout once, looks up the stored
 * signature document by employee, type, customer, visit and card id, shows its Base64 image, and
 * sets the status, completion state and delete button. Tapping the status area opens
 * SignatureActivity for a result, passing the document id (or a new random one), the current
 * image, and whether editing is allowed. addSignature stores signature data for a document id
 * through the script proxy. delete asks for confirmation and then calls removeSignature and
 * reload, and recycle frees the bitmap when the holder is recycled.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.galdetro.ffm.R;
import com.galdetro.ffm.SignatureActivity;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DocumentData;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.UUID;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Карта для работы с подписью.
 */
public class SignatureViewHolder extends CardViewHolder {

    /** Кнопка "Удалить" */
    @BindView(R.id.action_delete)
    ImageButton action_delete;

    /** Центральная область */
    @BindView(R.id.content)
    DynamicLayout content;

    /**
     * Clickable status area that opens the signature screen through sign.
     */
    @BindView(R.id.status_layout)
    LinearLayout status_layout;

    /** Изображение */
    @BindView(R.id.signature)
    ImageView signature;

    /** Индикатора состояния карты */
    @BindView(R.id.status)
    StatusIndicator status;

    /**
     * Opened signature document, or null when none is stored. sign reads its id and image.
     */
    private Document document;

    /**
     * Row data for the document. Its state controls the delete button and the Editable flag in
     * sign.
     */
    private DocumentData documentData;

    public SignatureViewHolder(NativeArray card, int sectionID, int itemID, String itemType, boolean readOnly, View itemView) {
        super(card, sectionID, itemID, itemType, readOnly, itemView);
    }

    /**
     * Устанавливает документ с подписью
     *
     * @param documentId ID документа
     * @param data       данные подписи
     */
    public void addSignature(UUID documentId, String data) {
        // Replaces the document with the one returned by the proxy and marks the card Filled.
        // documentData is not changed here.
        document = context.getScriptProxy().addSignature(documentId, getCardId(null), data);
        setCompleted(CompletedState.Filled);
    }

    /** Удаляет документ */
    public void removeSignature() {
        // Acts only when a document id is known. The document field is left as is, and delete
        // follows the call with reload.
        if (documentData != null && documentData.documentId != null) {
            context.getScriptProxy().removeDocument(documentData.documentId);
            setCompleted(CompletedState.Empty);
        }
    }

    /** Создаёт представление карты из макета */
    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_signature, parent, false);
    }

    /** Находит и загружает данные карты. */
    public int load(NativeObject data) {
        super.load(data);

        // The JSON layout is inflated only once per holder. A failure is logged and shown on the
        // content area instead of being thrown.
        if (content.getDynamicView() == null)
            try {
                content.inflate(getJsonLayout());
            } catch (Exception e) {
                Exceptions.log(e);
                content.setError(e);
            }

        Cursor ds = DocumentData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), true);
        if (ds.moveToFirst()) {
            documentData = DocumentData.fromCursor(ds);
            document = context.getScriptProxy().openDocument(documentData.documentId);
            // A row whose document cannot be opened returns 0 at once, after closing the cursor.
            // This skips the status, completion and layout updates below.
            if (document == null) {
                ds.close();
                return 0;
            }

            // Delete is visible only for states 10 or 5 on a card that is not read-only.
            action_delete.setVisibility((documentData.state == 10 || documentData.state == 5) && !readOnly ? View.VISIBLE : View.GONE);
            signature.setVisibility(View.VISIBLE);
            // The image comes from the "image" field of the document content.
            signature.setImageBitmap(getImage(document.getContent()));

            setCompleted(CompletedState.Filled);
        } else {
            documentData = new DocumentData(getDocumentType());
            document = null;

            action_delete.setVisibility(View.GONE);
            signature.setVisibility(View.GONE);
            setCompleted(CompletedState.Empty);

            // A read-only card with no signature is marked to be skipped.
            if (readOnly) setSkip(true);
        }
        ds.close();

        // обновить отображение индикатора
        status.state(documentData.state, false);

        // применить данные к макету
        context.getScriptProxy().applyCardData(this, documentData, content);

        checkCardState();

        // Returns 1 when a document was opened, otherwise 0.
        return document != null ? 1 : 0;
    }

    private Bitmap getImage(NativeObject obj) {
        // Decoded with NO_WRAP. BitmapFactory.decodeByteArray returns null when the bytes are not
        // a decodable image.
        byte[] b = Base64.decode(obj.get("image").toString(), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Переход к подписи
     */
    @OnClick(R.id.status_layout)
    public void sign() {
        // Without a document, a random UUID is sent as the id and Thumbnail is null. Editable is
        // false for read-only cards, for states above 15, or when getLock() is true.
        Intent i = new Intent(context, SignatureActivity.class)
                .putExtra("DocumentID", (document != null ? document.getDocumentID() : UUID.randomUUID()).toString())
                .putExtra("ItemID", "0")
                .putExtra("Thumbnail", document != null ? document.getContent().get("image").toString() : null)
                .putExtra("Editable", !(readOnly || documentData.state > 15 || getLock()));

        // The binding adapter position is passed as the request code.
        Utils.navigateForResult(context, i, getBindingAdapterPosition());
    }

    /**
     * Удаление
     */
    @OnClick(R.id.action_delete)
    public void delete() {
        if (!context.preventDoubleClick()) return;

        context.showDialog(
                new AlertDialog.Builder(context).
                        setTitle(R.string.MTK_EditTextViewHolder_RemoveText).
                        setMessage(R.string.MTK_SignatureViewHolder_DeleteSign).
                        setNegativeButton(R.string.MTK_String_Cancel, null).
                        setPositiveButton(R.string.MTK_String_Delete,
                                (dialog, whichButton) -> {
                                    // The card is reloaded after removal, so it redraws from
                                    // stored data.
                                    removeSignature();
                                    reload();
                                })
        );
    }

    /** Освобождает изображение подписи. */
    @Override
    public void recycle() {
        // Base recycling runs before the image is released.
        super.recycle();

        // уничтожение изображения
        BitmapDrawable bitmapDrawable = (BitmapDrawable) signature.getDrawable();
        // The bitmap is recycled and the drawable cleared, so the ImageView no longer points at
        // freed pixels.
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) bitmap.recycle();
            signature.setImageDrawable(null);
        }
    }
}
