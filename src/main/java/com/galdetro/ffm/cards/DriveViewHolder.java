/*
 * Shows a card listing drive files for the current visit and opens a chosen file in a viewer
 * activity. getData reads rows from a DriveItemData cursor, gives rows that fail isValid state 3,
 * and sets the card's skip flag by whether any rows came back. open checks the file, builds an
 * intent carrying the serialized config and the employee, customer, visit and task IDs, journals
 * an "open" event, and starts the activity for a result keyed by the holder's adapter position.
 * onActivityResult reloads the data and journals the matching "close" event.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Journal;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;

public class DriveViewHolder extends ListViewHolder<DriveItemData> {

    public DriveViewHolder(NativeArray cards, int employeeID, int customerID, String description, boolean readOnly, View itemView) {
        super(cards, employeeID, customerID, description, readOnly, itemView);
    }

    public static View getView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.card_list, parent, false);
    }

    @Override
    void open(DriveItemData driveItemData, Integer documentID, boolean forceReadOnly) {

        // Returns early, with no navigation and no journal entry, when Checker rejects the file.
        if (!Checker.checkDriveFileValid(context, driveItemData)) return;

        Intent intent = driveItemData.getIntent(context)
                .putExtra("Config", NativeJSON.stringify(org.mozilla.javascript.Context.getCurrentContext(), config, config, null, null).toString())
                .putExtra("CustomerId", customerId)
                .putExtra("EmployeeId", employeeId)
                .putExtra("VisitId", visitId)
                .putExtra("TaskId", documentID);

        // Extras are added and the journal is written only when some activity can handle the
        // intent; otherwise a toast names the file extension that needs a viewer.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            if (driveItemData.documentId != null) {
                intent.putExtra("DocumentId", driveItemData.documentId.toString());
            }

            // A caller-forced read-only open or a locked card sends ReadOnly true, and in that
            // case no drive record is added and the completion state is left alone.
            if (forceReadOnly || getLock()) {
                intent.putExtra("ReadOnly", true);
            } else {
                intent.putExtra("ReadOnly", false);

                //если сторонний файловый менеджер
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    // For ACTION_VIEW intents the drive link is recorded and the card is marked
                    // filled when the file is opened, not when the result comes back.
                    context.getScriptProxy().addDrive(driveItemData.documentId, getCardId(null), driveItemData.itemId);
                    setCompleted(CardViewHolder.CompletedState.Filled);
                    reload();
                }
            }

            // Journal type 12 with action "open"; onActivityResult writes the same type with
            // action "close", so the two entries pair up by fileId.
            JsonObject obj = new JsonObject();
            obj.addProperty("date", Utils.getUnixTime());
            obj.addProperty("action", "open");
            obj.addProperty("fileId", driveItemData.fileID);
            Journal.write(12, obj);
            // Journaling runs before navigation, so the log holds the intent even if starting the
            // activity fails.
            Journal.writeIntent(getBindingAdapterPosition(), null, intent);

            Utils.navigateForResult(context, intent, getBindingAdapterPosition());
        } else {
            Toast.makeText(context, context.getString(R.string.MTK_Common_SetupFileViewer, driveItemData.fileExt), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * data must be non-null because getIntExtra is called on it; the logged fileId comes from the
     * "id" extra and falls back to 0 when that extra is absent.
     */
    public void onActivityResult(Intent data) {
        loadData();
        JsonObject obj = new JsonObject();
        obj.addProperty("date", Utils.getUnixTime());
        obj.addProperty("action", "close");
        obj.addProperty("fileId", data.getIntExtra("id", 0));
        Journal.write(12, obj);
    }

    @Override
    public List<DriveItemData> getData() {
        // readOnly is passed through to the query, so the rows returned depend on the card's mode.
        Cursor cursor = DriveItemData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), readOnly);
        List<DriveItemData> items = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                DriveItemData driveItemData = DriveItemData.fromCursor(cursor);

                // Invalid rows stay in the list with state forced to 3 instead of being dropped.
                if (!driveItemData.isValid()) {
                    driveItemData.state = 3;
                }

                items.add(driveItemData);

            } while (cursor.moveToNext());

            // The card is skipped when the cursor returns no rows and is not skipped when it
            // returns at least one.
            setSkip(false);

        } else {
            setSkip(true);
        }

        cursor.close();
        return items;
    }

    @Override
    public Class getActivityClass() {
        // No activity class is supplied for this card type; files open through the intent built in
        // open.
        return null;
    }


}
