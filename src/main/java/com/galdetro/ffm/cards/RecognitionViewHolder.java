/*
 * Drives a recognition card that launches an external recognition camera and reads back its
 * result. load looks up the card's stored document row, opens the matching Document, sets the
 * status indicator and completion state, and chooses which buttons are shown. makePhoto and
 * makeReport read the configured camera package from Preferences and build an Intent: one specific
 * package gets its own action, and any other package gets the generic RUN action with a "method"
 * extra. Each method journals the Intent and starts it for a result, with the adapter position as
 * the request code. recognition then updates or removes the document through the script proxy and
 * journals the outcome, using the document and documentData fields that load sets first.
 */
package com.galdetro.ffm.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DocumentData;
import com.galdetro.ffm.proxy.CardScriptProxy;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.widget.StatusIndicator;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Карта распознавания: запускает камеру распознавания и открывает её отчёт.
 * Набор кнопок зависит от наличия и состояния документа.
 */
public class RecognitionViewHolder extends CardViewHolder {

    /** Контейнер индикатора состояния */
    @BindView(R.id.status_layout)
    LinearLayout status_layout;

    /** Индикатора состояния карты */
    @BindView(R.id.status)
    StatusIndicator status;

    /** ProgressBar */
    @BindView(R.id.progress)
    ProgressBar progress;

    /** Центральная область */
    @BindView(R.id.content)
    TextView content;

    /** Кнопка "Сделать фото" */
    @BindView(R.id.make_photo)
    AppCompatButton make_photo;

    /** Кнопка "Отчёт" */
    @BindView(R.id.make_report)
    AppCompatButton make_report;

    /** Кнопка "Редактировать" */
    @BindView(R.id.edit_photo)
    AppCompatButton edit_photo;

    /** Кнопка построения отчёта, показывается вместо "Отчёт" для документа в состоянии 5 */
    @BindView(R.id.build_report)
    AppCompatButton build_report;

    /** Кнопка "Удалить" */
    @BindView(R.id.action_delete)
    ImageButton action_delete;

    /**
     * Script-side document for this card. null means no document exists, which load, setCompleted
     * and the button layout all treat as the empty state.
     */
    private Document document;

    /**
     * Row data for the card's document, or a fresh DocumentData of the card's type when no row was
     * found. Its state and documentId drive the buttons, the delete action and the recognition
     * flow.
     */
    private DocumentData documentData;

    public RecognitionViewHolder(NativeArray card, int sectionID, int itemID, String itemType, boolean readOnly, View itemView) {
        super(card, sectionID, itemID, itemType, readOnly, itemView);
    }

    /** Создаёт представление карты из макета */
    public static View getView(Context context, ViewGroup parent) {
        // Inflated without attaching to parent, leaving attachment to the caller.
        return LayoutInflater.from(context).inflate(R.layout.card_recognition, parent, false);
    }

    /** Находит и загружает данные карты. */
    public int load(NativeObject data) {
        // The base load runs before the lookup below. Its return value is ignored, and this method
        // computes its own result.
        super.load(data);

        CardScriptProxy scriptProxy = context.getScriptProxy();
        // Lookup is keyed by employee, document type, customer, visit and card id. Only the first
        // row, if any, is used.
        Cursor ds = DocumentData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), true);
        if (ds.moveToFirst()) {
            documentData = DocumentData.fromCursor(ds);
            // The document is opened by the id read from the row. It may still be null, which the
            // code below treats like a missing row.
            document = scriptProxy.openDocument(documentData.documentId);
        } else {
            documentData = new DocumentData(getDocumentType());
            document = null;

            // A read-only card with no document is marked to be skipped.
            if (readOnly) setSkip(true);
        }
        // The cursor is closed on both branches, after fromCursor has taken what it needs from the
        // row.
        ds.close();

        // обновить отображение индикатора
        status.state(documentData.state, false);
        // Must run after document is assigned above, because the completion state is derived from
        // it.
        setCompleted();

        // Without a document only the photo button is shown. With one, edit and delete appear, and
        // state 5 swaps the report button for the build-report button. Both report buttons call
        // makeReport, which reads document metadata, so load hides them while document is null.
        if (document == null) {
            make_report.setVisibility(View.GONE);
            edit_photo.setVisibility(View.GONE);
            make_photo.setVisibility(View.VISIBLE);
            build_report.setVisibility(View.GONE);
            action_delete.setVisibility(View.GONE);
        } else {
            edit_photo.setVisibility(View.VISIBLE);
            make_photo.setVisibility(View.GONE);

            if (documentData.state == 5) {
                make_report.setVisibility(View.GONE);
                build_report.setVisibility(View.VISIBLE);
            } else {
                make_report.setVisibility(View.VISIBLE);
                build_report.setVisibility(View.GONE);
            }

            action_delete.setVisibility(View.VISIBLE);
        }

        checkCardState();

        // применить данные к макету
        scriptProxy.applyCardData(this, documentData, content);

        // Returns 1 when a document was found and opened, otherwise 0.
        return document == null ? 0 : 1;
    }

    /**
     * Maps the document to a completion state: null gives Empty, status 5 gives Temp, and any
     * other status gives Filled. It reads document.getStatus(), while the button layout in load
     * reads documentData.state.
     */
    private void setCompleted() {
        if (document == null)
            setCompleted(CompletedState.Empty);
        else if (document.getStatus() == 5)
            setCompleted(CompletedState.Temp);
        else setCompleted(CompletedState.Filled);
    }

    /** Удаляет документ распознавания. */
    @OnClick(R.id.action_delete)
    public void actionDelete() {
        // When preventDoubleClick returns false, the click is dropped.
        if (!context.preventDoubleClick()) return;

        context.showDialog(
                new AlertDialog.Builder(context)
                        .setTitle(R.string.MTK_PhotoActivity_PhotoDeleting)
                        .setMessage(R.string.MTK_PhotoActivity_DeletePhoto)
                        .setNegativeButton(R.string.MTK_String_Cancel, null)
                        .setPositiveButton(R.string.MTK_String_Delete, (dialog, whichButton) -> {
                            // Removal happens only when a document id is known. setCompleted and
                            // reload run either way, so the card is redrawn from stored data.
                            if (documentData.documentId != null) {
                                ((CardActivity) context).getScriptProxy().removeDocument(documentData.documentId);
                                document = null;
                            }
                            setCompleted();
                            reload();
                        })
        );
    }

    /** Открывает отчёт */
    @OnClick({R.id.make_report, R.id.build_report})
    public void makeReport() {
        // Repeated taps are filtered before anything is launched.
        if (!context.preventDoubleClick()) return;

        // With no configured camera package, an error dialog is shown and nothing is launched.
        String recognitionCamera = Preferences.Current.getRecognitionCamera();
        if (recognitionCamera == null) {
            context.showDialog(
                    new AlertDialog.Builder(context).setMessage(R.string.MTK_RecognitionPreference_RecognitionCameraError).setPositiveButton("OK", null)
            );
            return;
        }
        // getLaunchIntentForPackage is non-null only for an installed package. For the one package
        // compared below, it is replaced by a fresh Intent with an explicit action and package.
        // Otherwise the launch intent itself is reused with the RUN action and method
        // "summaryReport".
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(recognitionCamera);
        if (intent != null) {
            if (recognitionCamera.equals("com.intrtl.app")) {
                intent = new Intent();
                intent.setAction("com.intrtl.app.ACTION_SUMMARY_REPORT");
                intent.setPackage(recognitionCamera);

                // task_id is added only when the card's additional fields contain IntrtlTaskId.
                // Its value is passed as a string.
                if (getAdditionalFields().has("IntrtlTaskId", getAdditionalFields()))
                    intent.putExtra("task_id", getAdditionalFields().get("IntrtlTaskId", getAdditionalFields()).toString());
            } else {
                intent.setAction("android.intent.action.RUN").putExtra("method", "summaryReport");
            }
            // visit_id prefers internalVisitId from the document metadata and otherwise falls back
            // to the id of the script proxy's current document.
            NativeObject metadata = document.getMetadata();
            intent.setFlags(0)
                    .putExtra("login", Preferences.Current.getRecognitionIRTechLogin())
                    .putExtra("password", Preferences.Current.getRecognitionIRTechPass())
                    .putExtra("id", String.valueOf(Preferences.Current.getEmployeeID()))
                    .putExtra("visit_id",
                            metadata.has("internalVisitId", metadata) ?
                                    metadata.get("internalVisitId", metadata).toString() :
                                    context.getScriptProxy().getDocument().getDocumentID());
        }

        // Checker.checkRecognition decides whether to launch. The intent is journaled before it
        // starts, and the binding adapter position is passed as the request code.
        if (Checker.checkRecognition(context, intent)) {
            Journal.writeIntent(getBindingAdapterPosition(), null, intent);
            Utils.navigateForResult(context, intent, (getBindingAdapterPosition()));
        }
    }

    /** Открывает распознавание */
    @OnClick({R.id.status_layout, R.id.make_photo, R.id.edit_photo})
    public void makePhoto() {
        // Same double-click filter and camera check as makeReport.
        if (!context.preventDoubleClick()) return;

        String recognitionCamera = Preferences.Current.getRecognitionCamera();
        if (recognitionCamera == null) {
            context.showDialog(
                    new AlertDialog.Builder(context).setMessage(R.string.MTK_RecognitionPreference_RecognitionCameraError).setPositiveButton("OK", null)
            );
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(recognitionCamera);
        if (intent != null) {
            // Mirrors makeReport, but with the visit action for the specific package and method
            // "visit" for any other package.
            if (recognitionCamera.equals("com.intrtl.app")) {
                intent = new Intent();
                intent.setAction("com.intrtl.app.ACTION_VISIT");
                intent.setPackage(recognitionCamera);

                if (getAdditionalFields().has("IntrtlTaskId", getAdditionalFields()))
                    intent.putExtra("task_id", getAdditionalFields().get("IntrtlTaskId", getAdditionalFields()).toString());
            } else {
                intent.setAction("android.intent.action.RUN").putExtra("method", "visit");
            }
        }

        // Before launch, addRecognition creates or updates a document that carries the error code
        // ERROR_UNEXPECTED_APP_TERM. If no result ever comes back, the stored document already
        // holds that error. Its UUID is copied into documentData, so later removal and journaling
        // can see it.
        if (Checker.checkRecognition(context, intent)) {
            // Создаём документ "заглушку", для привязки задачи в интег камере
            document = context.getScriptProxy().addRecognition(document, getCardId(null), null, "ERROR_UNEXPECTED_APP_TERM");
            documentData.documentId = document.getDocumentUUID();

            // В качестве VisitID передаётся internalVisitId из метаданных документа
            intent.setFlags(0)
                    .putExtra("login", Preferences.Current.getRecognitionIRTechLogin())
                    .putExtra("password", Preferences.Current.getRecognitionIRTechPass())
                    .putExtra("id", String.valueOf(Preferences.Current.getEmployeeID()))
                    .putExtra("visit_id", document.getMetadata().get("internalVisitId", document.getMetadata()).toString())
                    .putExtra("store_id", String.valueOf(customerId));

            // Journal payload for the launch. A JSONException is only printed, so the intent is
            // still journaled and launched with whatever fields were added.
            JSONObject rdata = new JSONObject();
            try {
                rdata.put("DocumentId", documentData.documentId);
                rdata.put("CustomerId", customerId);
                rdata.put("VisitId", visitId);
                rdata.put("CardId", getCardId(null));
                rdata.put("TheDate", Utils.getUnixTime());
                rdata.put("Version", 1841);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Journal.writeIntent(getBindingAdapterPosition(), null, intent, rdata);
            Utils.navigateForResult(context, intent, (getBindingAdapterPosition()));
        }
    }

    /** Блокирует/разблокирует кнопки в нижней части карты. */
    @Override
    public void setEnabled(boolean enabled, boolean hideActions) {
        // The base class handles its part first, then the card's own clickable areas follow the
        // enabled flag.
        super.setEnabled(enabled, hideActions);

        status_layout.setClickable(enabled);
        make_photo.setEnabled(enabled);
        build_report.setEnabled(enabled);
        edit_photo.setEnabled(enabled);
        action_delete.setEnabled(enabled);
    }

    /** Скрывает кнопки в нижней части карты. */
    @Override
    public void hideActions(boolean keepVisible) {
        // Makes the status area unclickable, so tapping it no longer triggers makePhoto.
        status_layout.setClickable(false);

        make_photo.setVisibility(View.GONE);
        build_report.setVisibility(View.GONE);
        edit_photo.setVisibility(View.GONE);
        action_delete.setVisibility(View.GONE);

        // make_report is hidden unless the configured camera equals the one specific package. For
        // that package, its current visibility is kept.
        String recognitionCamera = Preferences.Current.getRecognitionCamera();
        if (recognitionCamera == null || !recognitionCamera.equals("com.intrtl.app"))
            make_report.setVisibility(View.GONE);
    }

    /** Обрабатывает результат камеры распознавания и записывает его в журнал. */
    public void recognition(int requestCode, int resultCode, Intent data) {
        // Holds the exception text when processing fails, so it can be added to the journal
        // payload.
        String error = null;
        // Если результат ещё не получен
        if (documentData.state < 15) try {
            if (resultCode == Activity.RESULT_OK) {
                // Default JSON with status ERROR is used when the result has neither a content URI
                // nor a "json" extra, or when reading the URI fails, since that exception is
                // swallowed.
                String json = "{ status: \"ERROR\" }";
                if (data.getData() != null) {
                    try (InputStream is = context.getContentResolver().openInputStream(data.getData())) {
                        json = IOUtils.toString(is, Charset.defaultCharset());
                    } catch (Exception ignored) {
                    }
                } else if (data.hasExtra("json"))
                    json = data.getStringExtra("json");

                // The parsed "status" value is copied back into the intent, so the journaled
                // intent records it. If parsing fails or the field is absent, the catch below
                // handles it.
                String result = new Gson().fromJson(json, JsonObject.class).get("status").getAsString();
                data.putExtra("status", result);
                // RESULT_EMPTY deletes the document when an id is known. Any other status stores
                // the full JSON on the document through addRecognition.
                if (result.equals("RESULT_EMPTY")) {
                    if (documentData.documentId != null) {
                        context.getScriptProxy().removeDocument(documentData.documentId);
                        document = null;
                    }
                } else
                    document = context.getScriptProxy().addRecognition(document, getCardId(null), json, null);
            } else {
                // On a non-OK result, the camera's "error" extra is stored on the document instead
                // of JSON.
                document = context.getScriptProxy().addRecognition(document, getCardId(null), null, data.getStringExtra("error"));
            }
        } catch (Exception ex) {
            // Any exception from parsing or the proxy calls is stored as the document's error,
            // shown in a dialog, and kept for the journal.
            error = ex.toString();
            document = context.getScriptProxy().addRecognition(document, getCardId(null), null, error);

            context.showDialog(
                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.error)
                            .setTitle("Ошибка")
                            .setMessage("Некорректное завершение в приложении Ailet (IntelligenceRetail)\n" +
                                    "Обратитесь в службу технической поддержки.")
                            .setNegativeButton(R.string.MTK_String_Cancel, null)
            );
        }
        // Same payload as in makePhoto, plus Error when processing failed.
        JSONObject rdata = new JSONObject();
        try {
            rdata.put("DocumentId", documentData.documentId);
            rdata.put("CustomerId", customerId);
            rdata.put("VisitId", visitId);
            rdata.put("CardId", getCardId(null));
            rdata.put("TheDate", Utils.getUnixTime());
            rdata.put("Version", 1841);

            if (error != null)
                rdata.put("Error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Journaled with the original request and result codes and the received intent.
        Journal.writeIntent(requestCode, resultCode, data, rdata);

        // Recomputes completion from the document as updated above.
        setCompleted();
    }
}
