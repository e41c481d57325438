/*
 * Bridges the card screen and its script. Java callers invoke named script functions such as load,
 * render, saveText or addLocation, passing views, data holders and locations, and get back script
 * objects or documents. init runs load first, then on the UI thread starts the activity with the
 * config, renders the module that load returned and calls afterRender, so load's result feeds
 * render. A few helpers read visit state straight from the current document's metadata and content
 * instead of calling the script.
 */
package com.galdetro.ffm.proxy;

import android.location.Location;
import android.view.View;

import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.cards.CardViewHolder;
import com.galdetro.ffm.cards.LocationViewHolder;
import com.galdetro.ffm.entity.DocumentData;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.NullCallable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.UUID;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class CardScriptProxy extends BaseScriptProxy<CardActivity> {
    public CardScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            put("EmployeeId", -1);
            put("CustomerId", -1);
            put("DocumentTypeId", -1);
            put("VisitId", null);
            put("WorkflowId", -1);
            put("ReadOnly", false);
        }};
    }

    public void init(ScriptableObject config) {
        // load runs on the calling thread, and only its return value crosses into the UI-thread
        // block below.
        Object module = callFunction("load", config);

        // startup must come before render so the activity is configured before the script draws,
        // and afterRender runs only once render has returned.
        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            callFunction("render", module);
            activity.afterRender();
        });
    }

    public void deleteAll() {
        callFunction("deleteAll");
    }

    public void applyTotal() {
        callFunction("applyTotal");
    }

    public void dataUpdated() {
        callFunction("dataUpdated");
    }

    public void saveText(UUID cardId, Integer documentType, Integer fieldId, String value) {
        callFunction("saveText", cardId, documentType, fieldId, value);
    }

    public NativeObject applyCardData(CardViewHolder cardViewHolder, DocumentData data, View documentElement) {
        return (NativeObject) callFunction("applyCardData", cardViewHolder, data, documentElement);
    }

    public void manageLocation(LocationViewHolder locationViewHolder, Document cardElement, boolean isEdit, NativeObject point) {
        callFunction("manageLocation", locationViewHolder, cardElement, isEdit, point);
    }

    public NativeObject testLocation(Location location, Integer documentTypeId) {
        return (NativeObject) callFunction("testLocation", location, documentTypeId);
    }

    public Document addLocation(Document cardElement, Location location, String title, String comment, Integer documentTypeId, Integer customerId, Integer cardId, String image, Integer gpsAccuracy, String googlePlaceId, boolean nearest, NativeObject options) {
        return (Document) callFunction("addLocation", cardElement, location, title, comment, documentTypeId, customerId, cardId, image, gpsAccuracy, googlePlaceId, nearest, options);
    }

    public Document removeLocation(UUID documentId, Boolean keepReview, Boolean keepLocation, Boolean keepNote, Boolean keepImage, NativeObject options) {
        return (Document) callFunction("removeLocation", documentId, keepReview, keepLocation, keepNote, keepImage, options);
    }

    public Document addImage(Integer customerId, UUID documentId, String filepath, String description) {
        return (Document) callFunction("addImage", customerId, documentId, filepath, description);
    }

    public Document addSignature(UUID parentDocumentId, Integer customerId, String filepath) {
        return (Document) callFunction("addSignature", parentDocumentId, customerId, filepath);
    }

    public Document addRecognition(Document asset, Integer customerId, String text, String filepath) {
        // The recognition text reaches the script already parsed from JSON, so the script sees an
        // object rather than a string; null text passes through as null.
        return (Document) callFunction("addRecognition", asset, customerId, (text != null ? NativeJSON.parse(Context.getCurrentContext(), this, text, new NullCallable()) : null), filepath);
    }

    public boolean removeDocument(UUID documentId) {
        // The script result is unboxed to a boolean, so the script's removeDocument is expected to
        // return a boolean value.
        return (boolean) callFunction("removeDocument", documentId);
    }

    public Document openDocument(UUID documentId) {
        try {
            // Builds a new Document object in this scope through the script context rather than
            // calling a script function, then opens it by id; any failure is shown on the activity
            // and null is returned.
            Document document = (Document) Context.getCurrentContext().newObject(CardScriptProxy.this, "Document");
            document.open(documentId);
            return document;
        } catch (Exception e) {
            activity.showError(e);
        }

        return null;
    }

    public Document addDrive(UUID parentDocumentId, Integer contractId, int customerId) {
        return (Document) callFunction("addDrive", parentDocumentId, contractId, customerId);
    }

    public long getVisitStartTime() {
        NativeObject metadata = getDocument().getMetadata();
        // A start time is returned only when the metadata has both keys and start is true;
        // otherwise the result is 0, so with start false any stored startDate is ignored.
        if (metadata.has("startDate", metadata) && metadata.has("start", metadata) && (boolean) metadata.get("start", metadata)) {
            return ((Number) metadata.get("startDate", metadata)).longValue();
        }
        return 0;
    }

    public boolean getVisitClose() {
        NativeObject content = getDocument().getContent();
        if (content.has("Close", content)) {
            return (boolean) content.get("Close", content);
        }
        return false;
    }

    public Integer getCustomerVisitDuration() {
        NativeObject content = getDocument().getContent();
        if (content.has("CustomerVisitDuration", content)) {
            Object value = content.get("CustomerVisitDuration", content);
            if (value != null && !(value instanceof Undefined)) {
                // The stored number is multiplied by 60, so a duration of 15 gives 900; a missing,
                // null or undefined value yields null rather than 0.
                return ((Number) value).intValue() * 60;
            }
        }
        return null;
    }

    @Override
    public String getClassName() {
        return "Cards";
    }
}
