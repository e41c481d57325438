/*
 * Records a customer visit's location on a card: coordinates, a photo, a visit-cancel reason or a
 * reason for missing coordinates go into the card's script document through the proxy's
 * addLocation or removeLocation, whose result replaces the held document before setCompleted or
 * reload recomputes the completion state. load reads the stored row, redraws the map with the
 * customer's reference point and the stored fix, and may start a countdown that blocks checkout.
 * detect starts location updates with a timeout; locationChanged ends the search on the first
 * accepted fix or on timeout and explains any error. Bounds holds the map points the focus and
 * zoom buttons step through.
 */
package com.galdetro.ffm.cards;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.CountDownTimer;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.PhotoActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.ILocationCallback;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.common.WeakLocationCallback;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.database.DictionaryTable;
import com.galdetro.ffm.entity.DocumentData;
import com.galdetro.ffm.proxy.CardScriptProxy;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.widget.RoundedImageView;
import com.galdetro.ffm.widget.SimpleInfoWindow;
import com.galdetro.ffm.widget.StatusIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Location fixes arrive through ILocationCallback only while a search started by detect is active,
 * because the callback handle is removed in cancelSearchLocation.
 */
public class LocationViewHolder extends CardViewHolder implements ILocationCallback {
    @BindView(R.id.status)
    StatusIndicator status;
    /**
     * Each tick of this chronometer re-runs proxy.applyCardData for this card, so the script can
     * refresh the shown text every second once startChronometer has started it.
     */
    @BindView(R.id.content)
    Chronometer content;
    /**
     * status_layout, start and end are bound to detect() together with the detect button, so
     * tapping the status row or either button starts the same detection flow.
     */
    @BindView(R.id.status_layout) LinearLayout status_layout;
    @BindView(R.id.start) AppCompatButton start;
    @BindView(R.id.end) AppCompatButton end;
    @BindView(R.id.action_delete) ImageButton action_delete;
    /**
     * Placeholder that holds the map; load hides it in location mode 4 when there is no reference
     * point or the card is a checkout.
     */
    @BindView(R.id.map_ph) View map_ph;
    @BindView(R.id.photo) RoundedImageView photo;
    @BindView(R.id.make_photo) AppCompatButton make_photo;
    @BindView(R.id.visit_cancel) AppCompatButton visit_cancel;
    @BindView(R.id.location_reason) AppCompatButton location_reason;
    @BindView(R.id.detect) AppCompatButton detect;
    @BindView(R.id.rewrite) AppCompatButton rewrite;
    /**
     * Map whose overlay list load clears and rebuilds on every bind: index 0 is the touch overlay,
     * circles are inserted at index 1 and markers are appended after them.
     */
    @BindView(R.id.location) com.galdetro.ffm.widget.MapView location;
    @BindView(R.id.change_mode) ImageButton change_mode;
    /**
     * Holds the focus and zoom buttons; setProgressVisibility hides it while a countdown is shown.
     */
    @BindView(R.id.change_mode_bar) LinearLayout change_mode_bar;
    @BindView(R.id.change_mode_minus) ImageButton change_mode_minus;
    @BindView(R.id.change_mode_plus) ImageButton change_mode_plus;
    /**
     * Shared by two countdowns: detection uses a blue bar with max timeout*2 in half-second steps,
     * and the minimum visit duration uses a red bar with max equal to the duration in seconds.
     */
    @BindView(R.id.progress) ProgressBar progress;
    @BindView(R.id.progressText) TextView progressText;

    /**
     * Row for this card's document, filled in load; when no row exists it is a new DocumentData of
     * the card's document type. remove() reads its documentId, so load must have run first.
     */
    private DocumentData documentData;
    /**
     * Minimum visit length in seconds, read once from the proxy; it is added to the visit start
     * time in Unix seconds. Null turns off the checkout block and getCheckoutUnlockTime.
     */
    private Integer customerVisitDuration;
    /**
     * Non-null only while a detection is running; cancelSearchLocation uses it to stop the updates
     * and then clears it.
     */
    private WeakLocationCallback<LocationViewHolder> locationCallback;
    /**
     * locationTimeout ends a detection after timeout seconds; durationTimeout counts down until
     * checkout is allowed.
     */
    private CountDownTimer locationTimeout, durationTimeout;
    /**
     * Most recent fix received during a detection. It is reset when a detection starts, used as
     * the fallback when the timer runs out, and written to the customer's record by rewrite.
     */
    private Location detected;
    /**
     * Script document for this card, null until something has been stored. Every addLocation and
     * removeLocation result replaces it, and the getters below read reasons from its content.
     */
    private Document document;
    /**
     * Customer reference point: taken from the document's baseLocation when the document has a
     * location, otherwise read from the Customers table. It is only looked up in the table while
     * still null, so a value found in an earlier load is kept.
     */
    private GeoPoint baseLocation;
    /**
     * Current overlay objects, kept so the next draw can remove the old circle or marker before
     * adding a new one; load resets them after clearing the overlays.
     */
    private Polygon circleYou, circleClient;
    private Marker markerYou, markerClient;
    /**
     * Bitmap decoded from the stored photo; it is recycled before a new decode and in recycle().
     */
    private Bitmap photoBitmap;
    /**
     * Values of the config's VisitParam; load and the map placeholder logic treat CHECKOUT
     * specially.
     */
    public static final int CHECKIN = 1;
    public static final int CHECKOUT = -1;

    /**
     * Reads the visit duration once at construction, so a changed duration is only seen by a new
     * holder.
     */
    public LocationViewHolder(NativeArray cards, int employeeId, int customerId, String visitId, boolean readOnly, View v) {
        super(cards, employeeId, customerId, visitId, readOnly, v);
        customerVisitDuration = context.getScriptProxy().getCustomerVisitDuration();
    }

    /**
     * Availability changes are ignored; only the timer decides when a search ends without a fix.
     */
    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {

    }

    /**
     * Only the newest fix of each batch is handed to locationChanged.
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        locationChanged(locationResult.getLastLocation());
    }

    /**
     * After confirmation, clears coordinates, photo, cancel reason and location reason in one
     * removeLocation call, then reloads. preventDoubleClick guards against a second dialog from a
     * quick double tap.
     */
    @OnClick(R.id.action_delete)
    public void deleteLocation() {
        if (context.preventDoubleClick())
            context.showDialog(new AlertDialog.Builder(context)
                    .setTitle(R.string.MTK_EditTextViewHolder_RemoveText)
                    .setMessage(R.string.MTK_EditTextViewHolder_DeleteLocation)
                    .setNegativeButton(R.string.MTK_String_Cancel, null)
                    .setPositiveButton(R.string.MTK_String_Delete, (dialog, which) -> {
                        remove(true, true, true, true);
                        reload();
            }));
    }

    /**
     * The flags choose which parts removeLocation clears: the cancel dialog's Clear passes only
     * reason, and the location-reason dialog's Clear passes only location. setCompleted runs at
     * once, but callers still call reload where the view must be redrawn.
     */
    private void remove(boolean coordinates, boolean photo, boolean reason, boolean location) {
        document = context.getScriptProxy().removeLocation(documentData.documentId,
                                                                        coordinates, photo, reason, location, config);
        setCompleted();
    }

    /**
     * Clears only the photo and updates the completion state without a reload.
     */
    public void removeImage(){
        remove(false, true, false, false);
    }

    public View getCmp(int id) {
        return itemView.findViewById(id);
    }

    /**
     * Absent key counts as false, so a document without the flag is treated as having no location.
     */
    private boolean hasLocation(NativeObject metadata) {
        return metadata.has("hasLocation", metadata) && (boolean)Context.jsToJava(metadata.get("hasLocation", metadata), Boolean.class);
    }

    /**
     * Like hasLocation: an absent key means no photo.
     */
    private boolean hasImage(NativeObject metadata) {
        return metadata.has("hasImage", metadata) && (boolean)Context.jsToJava(metadata.get("hasImage", metadata), Boolean.class);
    }

    /**
     * Reads from the document content rather than its metadata; returns null when there is no
     * document or no reason stored. A non-null result makes setCompleted report Block.
     */
    private Integer getCancelReason() {
        if (document == null)
            return null;
        NativeObject metadata = document.getContent();
        return metadata.has("cancelReason", metadata) ?
                (Integer)Context.jsToJava(metadata.get("cancelReason", metadata), Integer.class) : null;
    }

    /**
     * Text entered for a cancel reason whose dictionary flag is 1; null when none was stored.
     */
    private String getCancelReasonDescription() {
        if (document == null)
            return null;
        NativeObject metadata = document.getContent();
        return metadata.has("cancelReasonDescription", metadata) ?
                (String)Context.jsToJava(metadata.get("cancelReasonDescription", metadata), String.class) : null;
    }

    /**
     * Reason id stored when coordinates could not be taken; in location mode 5 its presence alone
     * makes the card Filled.
     */
    private Integer getLocationReason() {
        if (document == null)
            return null;
        NativeObject metadata = document.getContent();
        return metadata.has("locationReason", metadata) ?
                (Integer)Context.jsToJava(metadata.get("locationReason", metadata), Integer.class) : null;
    }

    /**
     * Text entered for a location reason whose dictionary flag is 1.
     */
    private String getLocationReasonDescription() {
        if (document == null)
            return null;
        NativeObject metadata = document.getContent();
        return metadata.has("locationReasonDescription", metadata) ?
                (String)Context.jsToJava(metadata.get("locationReasonDescription", metadata), String.class) : null;
    }

    /**
     * Unlike hasLocation, an absent key counts as inside the area, so an older document without
     * the flag shows a green marker.
     */
    private boolean inArea(NativeObject metadata) {
        return !metadata.has("inArea", metadata) || (boolean) Context.jsToJava(metadata.get("inArea"), Boolean.class);
    }

    /**
     * Flag 0 opens a plain photo capture, unlike the flag 1 used by visitCancel.
     */
    @OnClick(R.id.make_photo)
    public void makePhoto(){
        if (context.preventDoubleClick())
            openPhotoActivity(0);
    }

    /**
     * Without a stored document a random id is sent, so the photo gets a fresh document id that
     * addImage later uses to create the document. The adapter position is used as the request code
     * for navigateForResult.
     */
    public void openPhotoActivity(int flags){
        Intent intent = new Intent(context, PhotoActivity.class)
                .putExtra("EmployeeID", employeeId)
                .putExtra("CustomerID", customerId)
                .putExtra("DocumentID", document != null ?
                        document.getDocumentID() : UUID.randomUUID().toString())
                .putExtra("ItemID", "0")
                .putExtra("Flags", flags)
                .putExtra("DisableComment", getDisableComment());

        Utils.navigateForResult(context, intent, getBindingAdapterPosition());
    }

    /**
     * When the preference demands a photo for cancelling and none is stored, the photo screen
     * opens with flag 1; addImage then opens the cancel dialog after the photo is saved. Otherwise
     * the dialog opens straight away.
     */
    @OnClick(R.id.visit_cancel)
    public void visitCancel() {
        if (Preferences.Current.getVisitCancelWithPhoto() &&
                (document == null || !hasImage(document.getMetadata())))
            openPhotoActivity(1);
        else
            showCancelDialog();
    }

    /**
     * Disables the cancel button while the dialog is open so it cannot open twice; the dismiss
     * listener, or the empty-dictionary branch, enables it again.
     */
    private void showCancelDialog() {
        visit_cancel.setEnabled(false);

        List<DictionaryTable.DictionaryItem> reasons = DictionaryTable.loadByType("VisitCancelReasons");
        if (reasons.size() > 0) {
            // checked is the stored reason id. When a list item carries that id, position
            // becomes that item's position, which is what setSingleChoiceItems expects. -1 selects
            // nothing.
            Integer checked = getCancelReason();
            Integer position = null;
            CharSequence[] values = new CharSequence[reasons.size()];
            int index = 0;
            for (DictionaryTable.DictionaryItem item : reasons) {
                values[index] = item.value;
                if (checked != null && checked.equals(item.idInt))
                    position = index;
                index++;
            }

            // Picking a reason stores it with addLocation and passes the stored location reason
            // through unchanged. For flag 1 a second, non-cancellable dialog asks for text first,
            // prefilled with the stored description.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.MTK_LocationViewHolder_visitCancel)
                    .setSingleChoiceItems(values, position == null ? -1 : position, (dialog, which) -> {
                        DictionaryTable.DictionaryItem item = reasons.get(which);
                        // flag 1: the reason needs a text description
                        if (item.flags == 1) {
                            EditText input = new EditText(context);
                            input.setText(getCancelReasonDescription());
                            ((CardActivity)context).showDialog(new AlertDialog.Builder(context)
                                    .setTitle(item.value)
                                    .setMessage(R.string.MTK_LocationViewHolder_visitCancel_Cause)
                                    .setView(input)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.MTK_LocationViewHolder_Checker_Ok, (din, i) -> {
                                        document = ((CardActivity)context).getScriptProxy().addLocation(document,
                                                null, null, null, getVisitParam(),
                                               getCardId(null), item.idInt, input.getText().toString(),
                                               getLocationReason(), getLocationReasonDescription(), false, config);
                                        reload();
                            }));
                        } else {
                            document = ((CardActivity)context).getScriptProxy().addLocation(document,
                                    null, null, null, getVisitParam(),
                                    getCardId(null), item.idInt, null,
                                    getLocationReason(), getLocationReasonDescription(), false, config);
                            reload();
                        }
                        // Closes the list right away; the description dialog, when shown, is a
                        // separate dialog and stays open.
                        dialog.dismiss();
                }).setOnDismissListener(di -> visit_cancel.setEnabled(true))
                    .setNeutralButton(R.string.MTK_String_Cancel, null);

            // Clear is offered only when a cancel reason is already stored; it removes just that
            // reason.
            if (checked != null)
                builder.setNegativeButton(R.string.MTK_JS_Clear, (dialog, which) -> {
                    remove(false, false, true, false);
                    reload();
                });

            context.showDialog(builder);
        } else
            visit_cancel.setEnabled(true);
    }

    /**
     * Same flow as showCancelDialog, but over the VisitLocationReasons dictionary; the chosen item
     * becomes the location reason, and the stored cancel reason is passed through unchanged.
     */
    @OnClick(R.id.location_reason)
    public void locationReason() {
        location_reason.setEnabled(false);

        List<DictionaryTable.DictionaryItem> reasons = DictionaryTable.loadByType("VisitLocationReasons");
        if (reasons.size() > 0) {
            // checked starts as the stored reason id and is replaced by the position of the
            // matching item, which setSingleChoiceItems takes as the preselected row.
            Integer checked = getLocationReason();
            CharSequence[] values = new CharSequence[reasons.size()];
            int index = 0;
            for (DictionaryTable.DictionaryItem item : reasons) {
                values[index] = item.value;
                if (checked != null && checked.equals(item.idInt))
                    checked = index;
                index++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.MTK_LocationViewHolder_FailedTakeCoordinates)
                    .setSingleChoiceItems(values, checked == null ? -1 : checked, (dialog, which) -> {
                        DictionaryTable.DictionaryItem item = reasons.get(which);
                        // flag 1: the reason needs a text description
                        if (item.flags == 1) {
                            EditText input = new EditText(context);
                            input.setText(getLocationReasonDescription());
                            ((CardActivity)context).showDialog(new AlertDialog.Builder(context)
                                    .setTitle(item.value)
                                    .setMessage(R.string.MTK_LocationViewHolder_visitCancel_Cause)
                                    .setView(input)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.MTK_LocationViewHolder_Checker_Ok, (din, i) -> {
                                        // Arguments follow addLocation's order: document,
                                        // location, file name, comment, visit param, card id,
                                        // cancel reason and text, location reason and text, flag,
                                        // config.
                                        document = ((CardActivity)context).getScriptProxy().addLocation(document, null, null, null,
                                                getVisitParam(), getCardId(null), getCancelReason(),
                                                getCancelReasonDescription(), item.idInt, input.getText().toString(),
                                               false, config);
                                        reload();
                            }));
                        } else {
                            document = ((CardActivity)context).getScriptProxy().addLocation(document, null, null, null,
                                    getVisitParam(), getCardId(null), getCancelReason(),
                                    getCancelReasonDescription(), item.idInt, null,
                                    false, config);
                            reload();
                        }
                        dialog.dismiss();
                    }).setOnDismissListener(di -> location_reason.setEnabled(true))
                    .setNeutralButton(R.string.MTK_String_Cancel, null);

            // Clear is shown only when a location reason was stored; it clears only that reason.
            if (checked != null)
                builder.setNegativeButton(R.string.MTK_JS_Clear, (dialog, which) -> {
                    remove(false, false, false, true);
                    reload();
                });

            context.showDialog(builder);
        } else
            location_reason.setEnabled(true);
    }

    /**
     * mode -1 means the overview of all points; open info windows are closed because no single
     * point is focused.
     */
    @OnClick(R.id.change_mode)
    public void changeModeClick(){
        mode = -1;
        InfoWindow.closeAllInfoWindowsOn(location);
        changeMode(true);
    }

    /**
     * Steps the shared zoom by one and keeps the current focus, so in overview it zooms around the
     * bounds' center.
     */
    @OnClick(R.id.change_mode_minus)
    public void changeModeMinus(){
        zoom -= 1;
        changeMode(false);
    }

    @OnClick(R.id.change_mode_plus)
    public void changeModePlus(){
        zoom += 1;
        changeMode(false);
    }

    /**
     * Overview with showAll: one point is centered at the current zoom, several are fitted
     * including their accuracy radius. Overview without showAll centers the bounds at the current
     * zoom. Any other mode indexes bounds: with client then you stored, mode 1 focuses your fix
     * and opens the info window of the marker at that point. bounds must have been built by load.
     */
    private void changeMode(boolean showAll){
        if (mode == -1 && showAll){
            if (bounds.size() == 1)
                newLatLngZoom(bounds.get(0).latLng, zoom);
            else
                newLatLngBounds(bounds.getLatLngBounds(true));
        }
        else if (mode == -1)
            newLatLngZoom(bounds.getCenter(), zoom);
        else{
            GeoPoint point = bounds.get(mode).latLng;
            if (markerClient != null && markerClient.getPosition().equals(point))
                markerClient.showInfoWindow();
            if (markerYou != null && markerYou.getPosition().equals(point))
                markerYou.showInfoWindow();

            newLatLngZoom(point, zoom);
        }
    }

    /**
     * Zoom buttons follow the map's limits, and the focus button hides in overview since it would
     * only return to overview.
     */
    private void updateControls() {
        change_mode_minus.setVisibility(View.VISIBLE);
        change_mode_plus.setVisibility(View.VISIBLE);
        change_mode_minus.setEnabled(location.canZoomOut());
        change_mode_plus.setEnabled(location.canZoomIn());
        change_mode.setVisibility(mode == -1 ? View.INVISIBLE : View.VISIBLE);
    }

    private void newLatLngZoom(GeoPoint center, double zoomLevel) {
        location.getController().setZoom(zoomLevel);
        location.getController().setCenter(center);
        updateControls();
    }

    /**
     * Pads the fit by 36 dp and reads back the zoom the map chose, so later plus and minus steps
     * start from it.
     */
    private void newLatLngBounds(BoundingBox bounds) {
        location.zoomToBoundingBox(bounds, false, Utils.dpToPx(36));
        zoom = location.getZoomLevelDouble();
        updateControls();
    }

    /**
     * Writes the last detected fix into the customer's record with LocationExists 2 and sends it
     * to addLocation. detected must be non-null here; the result is not kept in document, and the
     * card reloads only when a document already existed.
     */
    @OnClick(R.id.rewrite)
    public void rewrite(){
        if (context.preventDoubleClick())
            context.showDialog(new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.MTK_LocationViewHolder_OverwritingCoordinates))
                    .setMessage(context.getString(R.string.MTK_LocationViewHolder_OverwriteReferenceCoordinatesCurrent))
                    .setNegativeButton(R.string.MTK_String_Cancel, null)
                    .setPositiveButton(context.getString(R.string.MTK_LocationViewHolder_Overwrite), (dialog, which) -> {
                        Database.exec("UPDATE Customers SET Latitude = ?, Longitude = ?, LocationExists = 2 WHERE CustomerID = ?",
                                detected.getLatitude(), detected.getLongitude(), customerId);

                        ((CardActivity)context).getScriptProxy().addLocation(document, detected, null, null,
                                                                getVisitParam(), getCardId(null),
                                                                getCancelReason(), getCancelReasonDescription(),
                                                                getLocationReason(), getLocationReasonDescription(),
                                                                 false, config);
                        if (document != null)
                            reload();
                        }));
    }

    @OnClick({R.id.detect, R.id.status_layout, R.id.start, R.id.end})
    public void detect(){
        // mode 3: a photo is taken instead of detecting coordinates
        if (getLocationMode() == 3) {
            if (document == null)
                openPhotoActivity(0);
        }
        // mode 4: the visit is registered without detecting coordinates
        else if (getLocationMode() == 4) {
            document = context.getScriptProxy().addLocation(document, null, null, null,
                                                    getVisitParam(), getCardId(null),
                                                    getCancelReason(), getCancelReasonDescription(),
                                                    getLocationReason(), getLocationReasonDescription(),
                                                    true, config);
            if (document != null)
                reload();
        } else {
            // Coordinates are searched only with permission granted and location settings
            // confirmed; the callback runs after the settings check passes.
            if (Checker.checkPermission(context)) {
                LocationRequest locationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(5000);
                Checker.checkLocationSettings(context, locationRequest, () -> {
                    // The document is stored before any fix arrives, so the card has a document
                    // during the search; the countdown starts only when addLocation returned one.
                    document = ((CardActivity)context).getScriptProxy().addLocation(document, null, null, null,
                                                                        getVisitParam(), getCardId(null),
                                                                        getCancelReason(), getCancelReasonDescription(),
                                                                        getLocationReason(), getLocationReasonDescription(),
                                                                        false, config);
                    if (document != null) {
                        setProgressVisibility(true, 0);
                        reload();

                        detected = null;
                        // timeout is in seconds and ticks come every 500 ms, so the bar counts
                        // half-seconds: with timeout 30 the max is 60, and at 12000 ms left the
                        // bar shows 24 and the text shows 12. A tick that finds the bar hidden
                        // cancels the timer, since another path already ended the search.
                        locationTimeout = new CountDownTimer(timeout * 1000, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (progress.getVisibility() == View.VISIBLE) {
                                    progress.setProgress((int)millisUntilFinished / 500);
                                    progressText.setText(String.valueOf(millisUntilFinished / 1000));
                                }
                                else
                                    cancel();
                            }
                            @Override
                            public void onFinish() {
                                // A null fix tells locationChanged that time ran out.
                                locationChanged(null);
                            }
                        };

                        ((CardActivity)context).getLocationProvider().flushLocations();
                        locationCallback = ((CardActivity)context).requestLocationUpdates(locationRequest, this);
                        locationTimeout.start();
                    }
                });
            }
        }
    }

    public boolean hasDetectedLocation() {
        return detected != null;
    }

    /**
     * A null argument means timeout: the last fix seen, possibly null, is used instead. The fix is
     * accepted when time ran out or testLocation reports no error; accepting stops the search,
     * rejects mock locations and saves it. A rejected fix before timeout is only drawn and the
     * search continues. Returns at once when the activity is finishing.
     */
    final void locationChanged(Location l) {
        if (context.isFinishing())
            return;

        boolean timeout;
        if (l == null) {
            l = detected;
            timeout = true;
        }
        else
            timeout = false;
        detected = l;

        CardScriptProxy proxy = context.getScriptProxy();
        NativeObject test = proxy.testLocation(l, getVisitParam());
        // Past this check, an error key can only come from the timeout path, so the dialogs below
        // show why a fix was saved anyway.
        if (timeout || !test.has("error", test)) {
            cancelSearchLocation();

            if (!Checker.checkMockLocation(context, l)) {
                document = proxy.addLocation(document, l, null, null,
                                                    getVisitParam(), getCardId(null),
                                                    getCancelReason(), getCancelReasonDescription(),
                                                    getLocationReason(), getLocationReasonDescription(),
                                                    true, config);
                if (document != null) {
                    reload();
                    if (test.has("error", test)) {
                        // Error codes drive the messages: 1 low accuracy, 2 fix does not match the
                        // reference point, 3 no coordinates determined. Any other code gets no
                        // dialog.
                        Double error = (Double) test.get("error", test);
                        // wait is the number of further tries still required; with
                        // MinTryCountLocation 3 and tryCount 1 it is 2, the message asks to wait
                        // for 2, and at 0 it ends with "!".
                        int wait = canMakePhoto(document.getContent());
                        String waitMessage = wait > 0 ? context.getString(R.string.MTK_LocationViewHolder_Wait, wait) : "!";
                        List<String> suggestions = new ArrayList<>();
                        if (error == 1 || error == 3)
                            suggestions.add(context.getString(R.string.MTK_LocationViewHolder_TryDetermineAgainInOpenSpace));
                        else if (error == 2) {
                            suggestions.add(context.getString(R.string.MTK_LocationViewHolder_TryDetermineCoordinatesAgain));
                            suggestions.add(context.getString(R.string.MTK_LocationViewHolder_ReallyNearClient));
                            // Reference correction is suggested when overwriting is off. With
                            // overwriting on, the overwrite hint appears only once wait is 0, and
                            // neither hint appears while tries remain.
                            boolean suggestUpdate = !Preferences.Current.getOverwriteCoordinates();
                            if (wait == 0 && Preferences.Current.getOverwriteCoordinates()) {
                                suggestions.add(context.getString(R.string.MTK_LocationViewHolder_UseOverwritingCoordinates));
                                suggestUpdate = false;
                            }
                            if (suggestUpdate)
                                suggestions.add(context.getString(R.string.MTK_LocationViewHolder_CorrectReferenceCoordinates));
                        }
                        // Reason and photo hints appear only after all required tries; location
                        // mode 5 leaves the photo part out.
                        if (wait == 0) {
                            if (getRequireLocationReason())
                                suggestions.add(context.getString(R.string.MTK_LocationViewHolder_SpecifyReasonNotDetermineCoordinates) +
                                        (getLocationMode() != 5 ? context.getString(R.string.MTK_LocationViewHolder_ConfirmLocationTakingPhoto) : ""));
                            else if (getLocationMode() != 5)
                                suggestions.add(context.getString(R.string.MTK_LocationViewHolder_ConfirmLocationPhoto));
                        }

                        if (error == 1) {
                            String message = context.getString(R.string.MTK_LocationViewHolder_LowAccuracy) + waitMessage;
                            context.showDialog(new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.MTK_LocationViewHolder_Discrepancy))
                                    .setMessage(getErrorMessage(message, suggestions))
                                    .setNegativeButton("OK", null));
                        } else if (error == 2) {
                            String message = context.getString(R.string.MTK_LocationViewHolder_NotCoincideReference) + waitMessage;
                            context.showDialog(new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.MTK_LocationViewHolder_Discrepancy))
                                    .setMessage(getErrorMessage(message, suggestions))
                                    .setNegativeButton("OK", null));
                        } else if (error == 3) {
                            String message = context.getString(R.string.MTK_LocationViewHolder_NotDetermineCoordinates) + waitMessage;
                            context.showDialog(new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.MTK_LocationViewHolder_FailedCoordinate))
                                    .setMessage(getErrorMessage(message, suggestions))
                                    .setNegativeButton("OK", null));
                        }
                    }
                }
            }
        }
        else {
            // An unaccepted fix is drawn with the out-of-area colors and the map centers on it at
            // zoom 16 without changing the stored zoom field.
            GeoPoint point = new GeoPoint(l.getLatitude(), l.getLongitude());
            addMarkerYou(point, l.getAccuracy(), false);
            newLatLngZoom(point, 16);
        }
    }

    /**
     * Builds HTML with two line breaks between message and each suggestion. The image getter maps
     * img sources by prefix to six drawables sized 20 dp; any other source returns null.
     */
    private Spanned getErrorMessage(String message, List<String> suggestions) {
        return HtmlCompat.fromHtml(message + "<br><br>" + StringUtils.join(suggestions, "<br><br>"),
                HtmlCompat.FROM_HTML_MODE_LEGACY, source -> {
            int resourceId = 0;
            if (source.startsWith("ic_home_black_24dp"))
                resourceId = R.drawable.ic_home_black_24dp;
            else if (source.startsWith("ic_location_on_black_24dp"))
                resourceId = R.drawable.ic_location_on_black_24dp;
            else if (source.startsWith("ic_person_black_24dp"))
                resourceId = R.drawable.ic_person_black_24dp;
            else if (source.startsWith("ic_photo_camera_black_24dp"))
                resourceId = R.drawable.ic_photo_camera_black_24dp;
            else if (source.startsWith("ic_edit_location_black_24dp"))
                resourceId = R.drawable.ic_edit_location_black_24dp;
            else if (source.startsWith("ic_not_listed_location_24px"))
                resourceId = R.drawable.ic_not_listed_location_24px;
            if (resourceId != 0) {
                Drawable image = AppCompatResources.getDrawable(context, resourceId);
                int dim = Utils.dpToPx(20);
                image.setBounds(0,0, dim, dim);
                return image;
            }
            return null;
        }, null);
    }

    /**
     * After the base handling, also switches this card's own action buttons.
     */
    @Override
    public void setEnabled(boolean enabled, boolean disabling) {
        super.setEnabled(enabled, disabling);
        setEnabledInternal(enabled);
    }

    /**
     * Also used by setProgressVisibility to lock the actions while a countdown is shown.
     */
    private void setEnabledInternal(boolean enabled) {
        status_layout.setClickable(enabled);
        action_delete.setEnabled(enabled);
        make_photo.setEnabled(enabled);
        visit_cancel.setEnabled(enabled);
        location_reason.setEnabled(enabled);
        detect.setEnabled(enabled);
        rewrite.setEnabled(enabled);
        start.setEnabled(enabled);
        end.setEnabled(enabled);
    }

    /**
     * Hides every action no matter which mode is passed, and makes the status row unclickable.
     */
    @Override
    public void hideActions(boolean is_select_mode){
        status_layout.setClickable(false);
        action_delete.setVisibility(View.GONE);
        make_photo.setVisibility(View.GONE);
        visit_cancel.setVisibility(View.GONE);
        location_reason.setVisibility(View.GONE);
        detect.setVisibility(View.GONE);
        rewrite.setVisibility(View.GONE);
        start.setVisibility(View.GONE);
        end.setVisibility(View.GONE);
    }

    /**
     * Without a document, a new script Document is made with the photo's id and empty content;
     * this needs a Rhino Context entered on the calling thread. The photo's file name and comment
     * are then stored. Flag 1 means the photo was taken for a cancellation, so the cancel dialog
     * follows.
     */
    public void addImage(UUID image, String fileName, String comment, int flags){
        CardScriptProxy proxy = context.getScriptProxy();

        if (document == null) {
            document = (Document)Context.getCurrentContext().newObject(proxy, "Document");
            document.restore(image, new NativeObject());
        }

        document = proxy.addLocation(document, null, fileName, comment, getVisitParam(),
                            getCardId(null), getCancelReason(), getCancelReasonDescription(),
                            getLocationReason(), getLocationReasonDescription(), true, config);
        if (flags == 1)
            showCancelDialog();
        setCompleted();
    }

    /**
     * The content's image field must hold Base64 without line breaks. The previous bitmap is
     * recycled before the new one is decoded, so only one is held at a time.
     */
    private Bitmap getImage(NativeObject metadata){
        if (photoBitmap != null)
            photoBitmap.recycle();
        byte[] decodedString = Base64.decode(metadata.get("image").toString(), Base64.NO_WRAP);
        photoBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return photoBitmap;
    }

    private String getComment(NativeObject metadata){
        if (metadata.get("comment") != null)
            return metadata.get("comment").toString();
        return null;
    }

    /**
     * Values are parsed from their string form, so JS numbers and numeric strings both work;
     * anything else throws NumberFormatException.
     */
    private GeoPoint getLatLng(NativeObject metadata) {
        double lat = Double.parseDouble(metadata.get("latitude").toString());
        double lng = Double.parseDouble(metadata.get("longitude").toString());
        return new GeoPoint(lat, lng);
    }

    /**
     * The circle is drawn only for a positive radius, in meters, inserted at index 1 above the
     * touch overlay and below the markers. The point joins bounds with the radius as its accuracy,
     * so a fit in overview shows the whole circle.
     */
    private void addMarkerClient(GeoPoint latLng, float radius) {
        List<Overlay> overlays = location.getOverlays();
        if (radius > 0) {
            Polygon polygon = new Polygon(location);
            polygon.setPoints(Polygon.pointsAsCircle(latLng, radius));
            polygon.getOutlinePaint().setColor(Color.rgb(63, 81, 181));
            polygon.getOutlinePaint().setStrokeWidth(5);
            if (circleClient != null)
                overlays.remove(circleClient);
            circleClient = polygon;
            overlays.add(1, polygon);
        }

        Marker marker = new Marker(location);
        marker.setPosition(latLng);
        marker.setAnchor(0.5f, 0.5f);
        marker.setTitle(context.getString(R.string.MTK_locationViewHolder_addMarker_Client));
        marker.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_home_yellow_800_36dp));
        marker.setOnMarkerClickListener(markerClick);
        marker.setInfoWindow(new SimpleInfoWindow(location));

        bounds.include(latLng, radius);
        if (markerClient != null)
            overlays.remove(markerClient);
        markerClient = marker;
        overlays.add(marker);
    }

    private void addMarkerYou(GeoPoint latLng, double accuracy, boolean inArea) {
        List<Overlay> overlays = location.getOverlays();
        // Alpha 34 of 255 gives a light fill: green when inside the area, orange otherwise. The
        // outline uses the same RGB fully opaque.
        int color = inArea ? Color.argb(34, 127, 255, 0) : Color.argb(34, 255, 127, 0);

        Polygon polygon = new Polygon(location);
        polygon.setPoints(Polygon.pointsAsCircle(latLng, accuracy));
        polygon.getOutlinePaint().setColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        polygon.getOutlinePaint().setStrokeWidth(5);
        polygon.getFillPaint().setColor(color);
        if (circleYou != null)
            overlays.remove(circleYou);
        circleYou = polygon;
        overlays.add(1, polygon);

        Marker marker = new Marker(location);
        marker.setPosition(latLng);
        marker.setAnchor(0.5f, 0.5f);
        marker.setTitle(context.getString(R.string.MTK_LocationViewHolder_addMarker2_You));
        marker.setIcon(ContextCompat.getDrawable(context, inArea ? R.drawable.ic_directions_walk_green_800_36dp :
                R.drawable.ic_directions_walk_red_800_36dp));
        marker.setOnMarkerClickListener(markerClick);
        marker.setInfoWindow(new SimpleInfoWindow(location));

        bounds.include(latLng, accuracy);
        if (markerYou != null)
            overlays.remove(markerYou);
        markerYou = marker;
        overlays.add(marker);
    }

    /**
     * duration > 0 shows the red visit-duration countdown starting at 0; duration 0 shows the blue
     * detection countdown full at timeout*2, scrolls the list to this card and, while shown,
     * consumes touches on the list so it cannot scroll. Your marker and circle hide while the bar
     * is shown, and the actions are locked. Hiding with a nonzero duration leaves the list's touch
     * listener unchanged.
     */
    private void setProgressVisibility(boolean visible, int duration){
        if (markerYou != null)
            markerYou.setVisible(!visible);
        if (circleYou != null)
            circleYou.setVisible(!visible);

        if (visible) {
            if (duration > 0){
                progress.setMax(duration);
                progress.setProgress(0);
                progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_red));
                progressText.setBackgroundResource(R.drawable.bg_primary_circle_red);
                progressText.setText("0");
            }
            else{
                ((CardActivity) context).cards.scrollToPosition(getLayoutPosition());
                progress.setMax(timeout * 2);
                progress.setProgress(timeout * 2);
                progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_blue));
                progressText.setBackgroundResource(R.drawable.bg_primary_circle_blue);
                progressText.setText(String.valueOf(timeout));
            }
        }
        else
            progress.setProgress(0);
        setEnabledInternal(!visible);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressText.setVisibility(visible ? View.VISIBLE : View.GONE);
        change_mode_bar.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (duration == 0)
            ((CardActivity) context).cards.setOnTouchListener((view, motionEvent) -> visible);
    }

    /**
     * The point joins bounds with no accuracy, then the map shows every point at zoom 16, or fits
     * them when there are several.
     */
    public void setCenter(GeoPoint gp) {
        bounds.include(gp, 0);
        mode = -1;
        zoom = 16;
        changeMode(true);
    }

    /**
     * Returns 1 when a stored document exists and 0 otherwise. The delete button shows only for
     * states 10 or 5 on an editable card; with no stored row a read-only card is marked to be
     * skipped.
     */
    @Override
    public int load(NativeObject metadata) {
        super.load(metadata);
        CardScriptProxy proxy = context.getScriptProxy();

        Cursor c = DocumentData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), true);
        if (c.moveToFirst()) {
            documentData = DocumentData.fromCursor(c);
            document = proxy.openDocument(documentData.documentId);
            action_delete.setVisibility(documentData.state != 10 &&
                    documentData.state != 5 || readOnly ? View.GONE : View.VISIBLE);
        }
        else {
            documentData = new DocumentData(getDocumentType());
            document = null;
            if (this.readOnly)
                setSkip(true);
        }
        c.close();

        status.state(documentData.state, false);
        setCompleted();

        checkCardState();

        // Checkout is blocked only while the minimum visit duration runs. Any running timer is
        // cancelled first so a rebind never leaves two countdowns. With start 1000, duration 900
        // and now 1300, the timer runs 600000 ms and the bar, with max 900, starts at 600.
        if (this.getVisitParam() == CHECKOUT && customerVisitDuration != null && Preferences.Current.getMinVisitDurationBlocking()) {
            Long visitStartTime = proxy.getVisitStartTime();
            if (durationTimeout != null) {
                durationTimeout.cancel();
                durationTimeout = null;
                setProgressVisibility(false, customerVisitDuration);
            }
            if (visitStartTime != 0 && customerVisitDuration + visitStartTime > Utils.getUnixTime() && !proxy.getVisitClose()) {
                setProgressVisibility(true, customerVisitDuration);
                durationTimeout = new CountDownTimer(1000 * (visitStartTime + customerVisitDuration - Utils.getUnixTime()), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Formats the remaining time in UTC with only the needed fields: 125000 ms
                        // gives pattern "m:s" and text "2:5"; 3725000 ms gives "H:m:s" and
                        // "1:2:5".
                        Date date = new Date(millisUntilFinished);
                        TimeZone timeZone = TimeZone.getTimeZone("UTC");
                        Calendar calendar = Calendar.getInstance(timeZone);
                        calendar.setTime(date);
                        String pattern = (calendar.get(Calendar.HOUR) > 0 ? "H:" : "") +
                                (calendar.get(Calendar.MINUTE) > 0 ? "m:" : "") + "s";
                        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
                        sdf.setTimeZone(timeZone);
                        progressText.setText(sdf.format(date));
                        progress.setProgress((int) millisUntilFinished / 1000);
                    }

                    @Override
                    public void onFinish() {
                        // Clears the field before hiding the bar, and the adapter rebind runs load
                        // again so the card shows its unblocked state.
                        durationTimeout = null;
                        setProgressVisibility(false, customerVisitDuration);

                        ((CardActivity) context).getAdapter()
                                .notifyItemChanged(getBindingAdapterPosition());
                    }
                };
                durationTimeout.start();
            }
        }

        // applyCardData runs once now and again on every chronometer tick.
        content.setOnChronometerTickListener(chronometer -> proxy.applyCardData(LocationViewHolder.this, documentData, content));
        proxy.applyCardData(LocationViewHolder.this, documentData, content);

        // The script gets a read-only hint when a countdown is showing, the state is above 10 or
        // the card is read-only.
        proxy.manageLocation(this, document, progress.getVisibility() == View.VISIBLE ||
                                          documentData.state > 10 || readOnly, metadata);

        if (document != null) {
            NativeObject content = document.getContent();
            if (hasLocation(document.getMetadata()) && content.has("baseLocation", content))
                baseLocation = getLatLng((NativeObject) content.get("baseLocation"));
        }
        if (baseLocation == null) {
            Cursor cursor = Database.query("SELECT Latitude, Longitude FROM Customers WHERE CustomerID = ? AND " +
                    "Latitude IS NOT NULL AND Longitude IS NOT NULL", customerId);
            if(cursor.moveToFirst())
                baseLocation = new GeoPoint(cursor.getDouble(0), cursor.getDouble(1));
            cursor.close();
        }

        // Mode 4 needs no map when there is no reference point or at checkout.
        if (getLocationMode() == 4 && (baseLocation == null || getVisitParam() == CHECKOUT))
            map_ph.setVisibility(View.GONE);
        else {
            // Overlays are rebuilt from scratch, so the held references are reset to avoid
            // removing overlays no longer on the map.
            InfoWindow.closeAllInfoWindowsOn(location);
            markerYou = null;
            markerClient = null;
            circleYou = null;
            circleClient = null;

            List<Overlay> overlays = location.getOverlays();
            overlays.clear();
            // Index 0 overlay: moves are consumed so dragging does not pan, a single tap closes
            // info windows, double taps are swallowed so they do not zoom, and long presses pass
            // through.
            overlays.add(new MapEventsOverlay(null){
                @Override
                public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
                    InfoWindow.closeAllInfoWindowsOn(location);
                    return true;
                }

                @Override
                public boolean onDoubleTap(final MotionEvent e, final MapView mapView) {
                    return true;
                }

                @Override
                public boolean onLongPress(final MotionEvent e, final MapView mapView) {
                    return false;
                }
            });

            // A new Bounds disables the focus and zoom buttons until its first point is included.
            bounds = new Bounds();
            GeoPoint center = null;
            // The stored fix, when present, replaces the reference point as the center.
            if (baseLocation != null) {
                center = baseLocation;
                addMarkerClient(baseLocation, Preferences.Current.getDistanceLimit());
            }
            if (document != null) {
                NativeObject content = document.getContent();
                NativeObject metadata1 = document.getMetadata();
                if (hasLocation(metadata1)){
                    NativeObject l = (NativeObject) content.get("location");
                    center = getLatLng(l);
                    addMarkerYou(center, Double.parseDouble(l.get("accuracy").toString()), inArea(metadata1));
                }
                if (hasImage(metadata1)){
                    photo.setVisibility(View.VISIBLE);
                    photo.setImageBitmap(getImage(content));
                    photo.setComment(getComment(content));
                    // The viewer gets the thumbnail and is editable only for an editable card with
                    // state up to 15, no lock and no cancel reason.
                    photo.setOnClickListener(OnSingleClickListener.wrap(v -> {
                        Intent intent = new Intent(context, PhotoActivity.class)
                                .putExtra("EmployeeID", employeeId)
                                .putExtra("CustomerID", customerId)
                                .putExtra("DocumentID", document.getDocumentID())
                                .putExtra("ItemID", "0")
                                .putExtra("Thumbnail", content.get("image").toString())
                                .putExtra("Editable", !readOnly && documentData.state <= 15 &&
                                        !getLock() && getCancelReason() == null)
                                .putExtra("DisableComment", getDisableComment())
                                .putExtra("Comment", getComment(content));
                        Utils.navigateForResult(context, intent, getBindingAdapterPosition());
                    }));
                }
                else
                    photo.setVisibility(View.GONE);
            }

            // Centering waits for the map's layout; with no point it falls back to the last known
            // device location, and nothing is centered when that is null.
            GeoPoint finalCenter = center;
            location.waitLayout(() -> {
                if (finalCenter != null)
                    setCenter(finalCenter);
                else if (Checker.checkPermission(context)) {
                    ((CardActivity) context).getLocationProvider().getLastLocation()
                            .addOnSuccessListener(l -> {
                                if (l != null)
                                    setCenter(new GeoPoint(l.getLatitude(), l.getLongitude()));
                            });
                }
            });

        }
        return document == null ? 0 : 1;
    }

    /**
     * Order matters: no document is Empty, status 5 is Temp, a cancel reason is Block. Otherwise
     * Filled needs a location inside the area, a photo, mode 4, or mode 5 with a location reason;
     * a location outside the area alone stays Temp.
     */
    private void setCompleted() {
        if (document == null)
            setCompleted(CompletedState.Empty);
        else if (document.getStatus() == 5)
            setCompleted(CompletedState.Temp);
        else if (getCancelReason() != null)
            setCompleted(CompletedState.Block);
        else {
            NativeObject metadata = document.getMetadata();
            if (hasLocation(metadata) && inArea(metadata) || hasImage(metadata) ||
                getLocationMode() == 4 ||
                    getLocationMode() == 5 && getLocationReason() != null)
                setCompleted(CompletedState.Filled);
            else
                setCompleted(CompletedState.Temp);
        }
    }

    /**
     * Ignored while a countdown shows. A marker whose position matches a bounds entry focuses that
     * entry at zoom 16; when none matches, the previous mode is kept.
     */
    private final Marker.OnMarkerClickListener markerClick = new Marker.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            if (progress.getVisibility() == View.VISIBLE)
                return false;
            int index = 0;
            for(Bounds.BoundItem item : bounds) {
                if (marker.getPosition().equals(item.latLng)) {
                    mode = index;
                    break;
                }
                index++;
            }

            zoom = 16;
            changeMode(false);
            return true;
        }
    };

    /**
     * Stops any search and frees the photo bitmap, clearing the view first so it does not draw a
     * recycled bitmap.
     */
    @Override
    public void recycle() {
        super.recycle();
        cancelSearchLocation();
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photo.setImageDrawable(null);
        }
    }

    @Override
    public void attach() {
        super.attach();
        location.prepare(true);
    }

    /**
     * Stops any search on detach so no timer or location update outlives the view.
     */
    @Override
    public void detach() {
        super.detach();
        cancelSearchLocation();
        location.onDetach();
    }

    /**
     * Cancels both timers and any location updates, then hides the bar with duration 0, which also
     * releases the list's touch lock and enables the actions again.
     */
    private void cancelSearchLocation() {
        if (locationTimeout != null)
            locationTimeout.cancel();
        if (durationTimeout != null)
            durationTimeout.cancel();
        if (locationCallback != null) {
            ((CardActivity) context).removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
        setProgressVisibility(false, 0);
    }

    /**
     * Ordered map points; an entry's index is the value mode takes when that point is focused.
     */
    public class Bounds extends ArrayList<Bounds.BoundItem> {
        class BoundItem {
            GeoPoint latLng;
            double accuracy;
            BoundItem(GeoPoint latLng, double accuracy){
                this.latLng = latLng;
                this.accuracy = accuracy;
            }
        }

        Bounds() {
            changeModeEnabled(false);
        }

        /**
         * A point is added only when the list is empty or it lies outside the box of the earlier
         * points without accuracy; a point inside that box gets no entry and so no focus step of
         * its own.
         */
        public void include(GeoPoint latLng, double accuracy){
            if (size() == 0 || !getLatLngBounds(false).contains(latLng)) {
                add(new BoundItem(latLng, accuracy));
                changeModeEnabled(true);
            }
        }

        /**
         * Destination on a sphere of radius 6371009 m: distance is turned into an angle in
         * radians, so 100 m is about 1.57e-5 rad, then moved along the given heading in degrees
         * from north.
         */
        private GeoPoint computeOffset(GeoPoint from, double distance, double heading) {
            distance /= 6371009.0D;
            heading = Math.toRadians(heading);
            double fromLat = Math.toRadians(from.getLatitude());
            double fromLng = Math.toRadians(from.getLongitude());
            double cosDistance = Math.cos(distance);
            double sinDistance = Math.sin(distance);
            double sinFromLat = Math.sin(fromLat);
            double cosFromLat = Math.cos(fromLat);
            double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(heading);
            double dLng = Math.atan2(sinDistance * cosFromLat * Math.sin(heading), cosDistance - sinFromLat * sinLat);
            return new GeoPoint(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
        }

        BoundingBox getLatLngBounds(boolean withAccuracy) {
            List<GeoPoint> boundCoordinates = new ArrayList<>();
            for (BoundItem item : this)
                if (item.accuracy == 0 || !withAccuracy)
                    boundCoordinates.add(item.latLng);
                else {
                    // Headings 225 and 45 give south-west and north-east points at the accuracy
                    // distance times the square root of 2. For 100 m that is about 100 m south
                    // and west and 100 m north and east of the point.
                    boundCoordinates.add(computeOffset(item.latLng, item.accuracy * Math.sqrt(2), 225));
                    boundCoordinates.add(computeOffset(item.latLng, item.accuracy * Math.sqrt(2), 45));
                }
            // Without accuracy the box spans the bare points, as include and getCenter need.
            return BoundingBox.fromGeoPoints(boundCoordinates);
        }

        /**
         * Center of the bare points' box, taking the date line into account.
         */
        public GeoPoint getCenter() {
            return getLatLngBounds(false).getCenterWithDateLine();
        }

        /**
         * Turns the focus and both zoom buttons on or off together; updateControls later sets the
         * zoom buttons by the map's limits.
         */
        private void changeModeEnabled(boolean enabled) {
            change_mode.setEnabled(enabled);
            change_mode_minus.setEnabled(enabled);
            change_mode_plus.setEnabled(enabled);
        }
    }

    /**
     * Created in load before any map point is added; null before the first load.
     */
    private Bounds bounds;
    /**
     * -1 is the overview, any other value indexes bounds.
     */
    private int mode = -1;
    /**
     * Zoom level shared by changeMode; the plus and minus buttons step it, and fitting or focusing
     * resets it.
     */
    private double zoom = 16;
    private boolean chronometerStarted = false;
    /**
     * Detection timeout in seconds, read once when the holder is created.
     */
    private final int timeout = Preferences.Current.getLocationTimeout();

    /**
     * VisitParam must be present in the config; it is compared with CHECKIN and CHECKOUT.
     */
    public int getVisitParam(){
        return (int)config.get("VisitParam");
    }

    public boolean getRequireLocationReason(){
        if (config.has("RequireLocationReason", config))
            return (boolean) config.get("RequireLocationReason");
        return false;
    }

    /**
     * Defaults to 1 when the config has no LocationMode; modes 3, 4 and 5 change detect, load and
     * setCompleted.
     */
    public int getLocationMode(){
        if (config.has("LocationMode", config))
            return ((Number)config.get("LocationMode")).intValue();
        return 1;
    }

    /**
     * Defaults to one required try.
     */
    public int getMinTryCountLocation(){
        if (config.has("MinTryCountLocation", config))
            return ((Number)config.get("MinTryCountLocation")).intValue();
        return 1;
    }

    /**
     * Remaining tries before photo or reason hints appear, never negative: MinTryCountLocation 3
     * with tryCount 5 gives -2, returned as 0. The content must hold tryCount.
     */
    public int canMakePhoto(NativeObject metadata) {
        int tryCount = ((Number)metadata.get("tryCount", metadata)).intValue();
        int diff = getMinTryCountLocation() - tryCount;
        return diff < 0 ? 0 : diff;
    }

    /**
     * Local HH:mm when checkout unlocks, or null when no duration is set, blocking is off, the
     * visit is closed or the time has passed; times are Unix seconds, hence the factor 1000 for
     * Date.
     */
    public String getCheckoutUnlockTime() {
        CardScriptProxy proxy = context.getScriptProxy();
        if (customerVisitDuration != null && Preferences.Current.getMinVisitDurationBlocking() && !proxy.getVisitClose()) {
            Long visitStartTime = proxy.getVisitStartTime();
            if (customerVisitDuration + visitStartTime > Utils.getUnixTime())
                return new SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(new Date((visitStartTime + customerVisitDuration) * 1000));
        }
        return null;
    }

    /**
     * The completion state is updated before the base reload runs.
     */
    @Override
    public void reload() {
        setCompleted();
        super.reload();
    }

    /**
     * Posted to the view's queue and guarded by the flag, so repeated calls start the chronometer
     * only once per holder.
     */
    public void startChronometer() {
        content.post(() -> {
            if (!chronometerStarted) {
                chronometerStarted = true;
                content.start();
            }
        });
    }

    /**
     * Inflated without attaching, leaving the parent to the caller.
     */
    public static View getView(android.content.Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_location, parent, false);
    }
}
