/*
 * Keeps a log of app events. Each write prints the type and data to the Android log and the
 * Crashlytics log, and once init has compiled the shared insert statement it also adds a row to
 * the journal table. Scripts call the static write with a type and a value that is turned into
 * JSON first, while Java callers pass any objects and their toString text is stored. writeIntent
 * turns an activity result and its Intent into JSON before writing it.
 */
package com.galdetro.ffm.scriptable;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.database.JournalTable;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;

import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Journal extends ScriptableObject {

  /**
   * Shared insert statement compiled by init; until init runs, write only logs and stores nothing.
   */
  private static SQLiteStatement statement;

  @JSStaticFunction
  public static void write(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
    Journal.write(args[0], NativeJSON.stringify(cx, scope, args[1], null, null));
  }

  /**
   * Binds TheDate, Status 1, Type and Data in the order the columns are given in getStatement. Any
   * exception is printed and swallowed, so journaling never fails the caller.
   */
  public static void write(SQLiteStatement statement, Object type, Object data) {
    try {
      String x = type + " " +data;
      Log.i("Journal", x);
      FirebaseCrashlytics.getInstance().log(x);
      if(statement != null) {
        statement.bindLong(1, Utils.getUnixTime());
        statement.bindLong(2, 1);
        statement.bindString(3, type.toString());
        statement.bindString(4, data.toString());
        statement.execute();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void init() {
    statement = getStatement(Database.open());
  }

  /**
   * LinkedHashSet keeps insertion order, which fixes the parameter positions 1 to 4 that write
   * binds.
   */
  public static SQLiteStatement getStatement(SQLiteDatabase database) {
    return (new JournalTable()).compileStatementForInsert(database, null, new LinkedHashSet<String>() {
      {
        add("TheDate"); add("Status"); add("Type"); add("Data");
      }
    });
  }

  public static void write(Object type, Object data) {
    Journal.write(statement, type, data);
  }

  public static void writeIntent(Integer requestCode, Integer resultCode, Intent data) {
    writeIntent(requestCode, resultCode, data, null);
  }

  /**
   * Null codes, info or intent are left out of the entry. Extras keyed "Password", matched in any
   * case, are replaced by asterisks of the same length, e.g. "abc" becomes "***". The entry is
   * written with type 17, and JSON errors are printed and dropped.
   */
  public static void writeIntent(Integer requestCode, Integer resultCode, Intent data, JSONObject info) {
    try {
      JSONObject result = new JSONObject();
      if(requestCode != null)
        result.put("requestCode", requestCode);
      if(resultCode != null)
        result.put("resultCode", resultCode);

      if(info != null)
        result.put("info", info);

      if(data != null) {
        JSONObject intent = new JSONObject();
        Bundle extras = data.getExtras();
        if (extras != null) {
          JSONObject e = new JSONObject();
          for (String key: extras.keySet()) {
            if(key.compareToIgnoreCase("Password") == 0)
              e.put(key, extras.get(key) == null ? null : StringUtils.repeat("*", extras.get(key).toString().length()));
            else
              e.put(key, extras.get(key));
          }
          intent.put("extras", e);
        }
        Uri uri = data.getData();
        if(uri != null)
          intent.put("data", uri);
        intent.put("action", data.getAction());
        intent.put("package", data.getPackage());

        result.put("intent", intent);
      }

      Journal.write(17, result);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public String getClassName() {
    return "Journal";
  }
}
