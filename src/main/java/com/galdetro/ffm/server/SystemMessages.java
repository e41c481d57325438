package com.galdetro.ffm.server;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.DatabaseHelper;
import com.galdetro.ffm.scriptable.Journal;

/**
 * Handles a push of Type "system" for the account it was sent to, which need not be the current
 * one: the delivery goes into that account's journal (sent with its next upload), and a message
 * that is a JSON object is merged into that account's settings, as the activation and sync answers
 * are.
 */
public class SystemMessages {
    private final Context context;
    private final Preferences.PreferencesCurrent preferences;
    private final DatabaseHelper databaseHelper;

    public SystemMessages(Context context, Preferences.PreferencesCurrent preferences, DatabaseHelper databaseHelper) {
        this.context = context;
        this.preferences = preferences;
        this.databaseHelper = databaseHelper;
    }

    public void message(String token, String id, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("date", Utils.getUnixTime());
        data.addProperty("action", "system");
        data.addProperty("id", id);
        data.addProperty("message", message);
        Journal.write(Journal.getStatement(databaseHelper.getWritableDatabase()), 15, data);

        JsonElement settings = message != null && message.trim().startsWith("{") ? JsonParser.parseString(message) : null;
        if (settings != null && settings.isJsonObject())
            preferences.read(settings.getAsJsonObject());
    }
}
