/*
 * Exposes a document to scripts as a Rhino host object made of a UUID and a NativeObject of JSON
 * data, with static constructors, status constants and persistence methods. Scripts get an
 * instance through create (new random id), open (reads the saved JSON file) or restore (id and
 * data supplied). They then edit content and call store, which writes the JSON to
 * documents/<id>.smd and upserts rows in DocumentStorage and MobileDocuments. remove deletes the
 * file, the attachment folder and the table rows for a document and its direct children, and saves
 * and removals are journaled. Every instance method needs uuid set first, and the getters that
 * read fields need data set.
 */
package com.galdetro.ffm.scriptable;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.galdetro.ffm.App;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Document extends ScriptableObject {
  /**
   * Identity of the document. getDocumentID dereferences it, so every method that needs the id
   * fails until create, open or restore has set it.
   */
  private UUID uuid;
  /**
   * Whole document body: store serializes it to the file, and the column values such as TheDate
   * and CustomerID are read from it.
   */
  private NativeObject data;

  /**
   * Adopts the given id and data as they are and touches neither the file nor the database, so
   * nothing checks that the pair matches anything saved.
   */
  public void restore(UUID uuid, NativeObject data) {
    this.uuid = uuid;
    this.data = data;
  }

  /**
   * Sets the id before reading because getFile builds the path from it. When the file is missing
   * or empty, restoreFromStorage is asked to rebuild it from DocumentStorage and the path is taken
   * again; reading then throws if there is still no file.
   */
  public void open(UUID uuid) throws Exception {
    this.uuid = uuid;

    File file = getFile();
    if(file.exists() && file.length() > 0) {

    } else {
      restoreFromStorage(uuid);
      file = getFile();
    }
    String json = FileUtils.readFileToString(file, Charset.defaultCharset());
    // The saved text must hold a JSON object for this cast, and parsing needs a Rhino Context on
    // the current thread; NullCallable acts as the reviver.
    this.data = (NativeObject)NativeJSON.parse(Context.getCurrentContext(), this, json, new NullCallable());

  }

  /**
   * Gives a fresh random id and stamps the date fields through setDateTime, which overwrites any
   * TheDate, TimeOffset, ElapsedRealtime and Version in the passed data. Nothing is written until
   * store.
   */
  public void create(NativeObject data) {
    this.uuid = UUID.randomUUID();

    if(data == null)
      this.data = new NativeObject();
    else
      this.data = data;

    setDateTime();
  }

  @JSStaticFunction
  public static Object open(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws Exception {
    // newObject runs the constructor registered as "Document" in this scope, so the class must
    // already be defined there. args[0] is the id as text, and UUID.fromString rejects malformed
    // ids.
    final Document document = (Document) cx.newObject(scope, "Document");
    document.open(UUID.fromString(args[0].toString()));
    return document;
  }

  @JSStaticFunction
  public static Object parse(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
    // Uses the same reviver as open, but returns the parsed value as it is instead of wrapping it
    // in a Document.
    return NativeJSON.parse(cx, scope, args[0].toString(), new NullCallable());
  }

  @JSStaticFunction
  public static Object create(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
    final Document document = (Document) cx.newObject(scope, "Document");
    // A script null becomes an empty data object in create, while any non-object argument fails
    // this cast.
    document.create((NativeObject)args[0]);
    return document;
  }

  @JSStaticFunction
  public static Object restore(Context cx, Scriptable scope, Object[] args, Function ctorObj) throws IOException {
    final Document document = (Document) cx.newObject(scope, "Document");

    // args[0] is the id string and args[1] the data object, and neither is checked against
    // storage.
    document.restore(UUID.fromString(args[0].toString()), (NativeObject)args[1]);
    return document;
  }

  /**
   * Rhino calls this while defining the class, which puts the status codes on the constructor,
   * such as Document.NEW. DONTENUM hides them from enumeration. store and storeFile test the same
   * raw numbers: 5 TEMP, 10 NEW, 11 EDIT and 18 PREPARE.
   */
  public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
    defineProperty(constructor, "UNKNOWN", 0, ScriptableObject.DONTENUM);
    defineProperty(constructor, "TEMP", 5, ScriptableObject.DONTENUM);
    defineProperty(constructor, "DOWNLOAD", 3, ScriptableObject.DONTENUM);
    defineProperty(constructor, "NEW", 10, ScriptableObject.DONTENUM);
    defineProperty(constructor, "EDIT", 11, ScriptableObject.DONTENUM);
    defineProperty(constructor, "LOCK", 15, ScriptableObject.DONTENUM);
    defineProperty(constructor, "PREPARE", 18, ScriptableObject.DONTENUM);
    defineProperty(constructor, "SENT", 20, ScriptableObject.DONTENUM);
    defineProperty(constructor, "PROCESSED", 30, ScriptableObject.DONTENUM);
  }

  @JSGetter
  public NativeObject getContent() {
    return this.data;
  }

  @JSGetter
  public NativeObject getMetadata() {
    // Returns null when data has no metadata key; a metadata value that is not an object fails the
    // cast.
    if(this.data.containsKey("metadata"))
      return (NativeObject)this.data.get("metadata", this.data);
    else
      return null;
  }

  @JSGetter
  public int getStatus() {
    // Status comes from the MobileDocuments row, not from data, so it reflects the last store and
    // not any edits made since.
    return Database.oneInt("SELECT Status FROM MobileDocuments WHERE MobileID = ?", getDocumentID());
  }


  @JSSetter
  public void setContent(NativeObject data) {
    // Replaces the whole body but keeps the id, so the next store overwrites the same file and
    // rows.
    this.data = data;
  }
  /**
   * Writes the current Unix time, time zone, elapsed realtime and a fixed Version into data, and
   * returns this so scripts can chain calls.
   */
  @JSFunction
  public Document setDateTime() {
    this.data.put("TheDate", this.data, Utils.getUnixTime());
    this.data.put("TimeOffset", this.data, Utils.getTimeZone());
    this.data.put("ElapsedRealtime", this.data, Utils.getElapsedRealtime());
    this.data.put("Version", this.data, 1841);
    return this;
  }

  /**
   * Builds a journal entry of type 5. For "remove" it carries only the action, id and date. Other
   * actions add the status and the ids read from data, with TaskID and CardID only when present,
   * so those entries need PocketDocumentTypeID in data.
   */
  private void logSaveRemove(String action, Integer status) {
    JsonObject json = new JsonObject();
    json.addProperty("Action", action);
    json.addProperty("MobileID", this.getDocumentID());

    if(!action.equals("remove")) {
      json.addProperty("Status", status);

      json.addProperty("PocketDocumentTypeID", this.getPocketDocumentTypeID());
      json.addProperty("CustomerID", this.getCustomerID());
      json.addProperty("VisitID", this.getVisitID());
      if(this.getTaskID() != null)
        json.addProperty("TaskID", this.getTaskID());
      if(this.getCardID() != null)
        json.addProperty("CardID", this.getCardID());
    }

    json.addProperty("Date", Utils.getUnixTime());
    Journal.write(5, json);
  }

  /**
   * Flags the DocumentStorage row for one attached file as deleted, then deletes that file from
   * the document's folder documents/<id>/.
   */
  public static void removeFile(String documentID, String file) {
    ContentValues values = new ContentValues();
    values.put("IsDeleted", 1);
    Database.update("DocumentStorage", values, "MobileID = ? AND File = ?", documentID, file);

    File documentFile = Storage.getDataStorageFile("documents/" + documentID, file);
    documentFile.delete();
  }

  /**
   * Deletes the rows for the id from MobileDocuments, ExtraHistory and DebtDocuments, but its
   * DocumentStorage rows are only flagged with IsDeleted = 1. It then removes the attachment
   * folder and the .smd file, and a missing file causes no error.
   */
  public static void remove(String documentID) {
    ContentValues values = new ContentValues();
    values.put("IsDeleted", 1);
    Database.delete("MobileDocuments", "MobileID = ?", documentID);
    Database.delete("ExtraHistory", "DocumentID = ?", documentID);
    Database.delete("DebtDocuments", "DocumentID = ?", documentID);
    Database.update("DocumentStorage", values, "MobileID = ?", documentID);

    File files = Storage.getDataStorageFile("documents/" + documentID);

    if(files.exists()) {
      FileUtils.deleteQuietly(files);
    }

    getFile(documentID).delete();
  }

  /**
   * Journals the removal first, then removes this document and each direct child whose ParentID
   * equals its id; deeper descendants are not matched. It returns false and removes nothing when
   * no MobileDocuments row matches, as for a document never stored.
   */
  @JSFunction
  public boolean remove() {
    logSaveRemove("remove", null);

    // Both ?1 placeholders take the same single bound argument.
    Cursor cursor = Database.query("SELECT MobileID FROM MobileDocuments WHERE MobileID = ?1 OR ParentID = ?1", this.getDocumentID());

    if (cursor.moveToFirst()) {
      do {
        remove(cursor.getString(0));
      } while (cursor.moveToNext());

      cursor.close();

      return true;
    }

    cursor.close();

    return false;
  }

  @JSStaticFunction
  public static boolean removeByParentID(String parentID) {
    Cursor cursor = Database.query("SELECT MobileID FROM MobileDocuments WHERE ParentID = ?1", parentID);

    if (cursor.moveToFirst()) {
      do {
        remove(cursor.getString(0));
      } while (cursor.moveToNext());

      cursor.close();

      return true;
    }

    cursor.close();

    return false;
  }

  @JSFunction
  public boolean exists() {
    // Checks only the .smd file and not the database rows; store uses it to tell a first save from
    // an update.
    return (getFile()).exists();
  }

  @JSStaticFunction
  public static boolean exists(String documentID) {
    return getFile(documentID).exists();
  }

  /**
   * Returns the id in every case. When the stored status is 18 (PREPARE), nothing is saved and an
   * "error" entry is journaled. Otherwise a missing status means 10 (NEW), and a non-null result
   * from Checker.checkTimeInternal forces 5 (TEMP) whatever was passed. Example: store() on a new
   * document with the check passing writes status 10 and journals "save"; a second call journals
   * "update".
   */
  @JSFunction
  public String store(Object status) throws Exception {
    int currentStatus = getStatus();
    if(currentStatus == 18) {
      logSaveRemove("error", currentStatus);
    } else {
      if(status == null || status instanceof Undefined)
        status = 10;

      if(Checker.checkTimeInternal(App.getInstance()) != null)
        status = 5;

      boolean exists = exists();
      // The analytics event fires only on the first save, which is judged by the file not existing
      // yet.
      if(!exists) {
        Bundle params = new Bundle();
        params.putInt("PocketDocumentTypeID", this.getPocketDocumentTypeID());
        if(this.getCustomerID() != null)
          params.putInt("CustomerID", this.getCustomerID());
        App.getAnalytics().logEvent("document", params);
      }
      // By this point status must be a Java Integer for this cast to work.
      Integer _status = (Integer) status;
      storeFile(_status);
      logSaveRemove(exists ? "update" : "save", _status);
    }

    return getDocumentID();
  }

  /**
   * Updates only the Metadata column from data.metadata. It does nothing when there is no metadata
   * and leaves the .smd file unchanged.
   */
  @JSFunction
  public void storeMetadata() {
    if(getMetadata() != null) {
      ContentValues values = new ContentValues();
      values.put("Metadata", (NativeJSON.stringify(Context.getCurrentContext(), this, this.data.get("metadata"), null, null)).toString());
      Database.update("MobileDocuments", values, "MobileID = ?", getDocumentID());
    }
  }

  /**
   * Status 11 (EDIT) keeps the saved SaveDate and is stored as 10, while any other status stamps a
   * new SaveDate. Example: store(11) writes Status 10 with the SaveDate already in data, so data
   * must hold one from an earlier save. The file is written first, then DocumentStorage gets the
   * same JSON text, then MobileDocuments gets the indexed columns.
   */
  private void storeFile(int status) throws Exception {
    File file = getFile();

    Long date = null;
    if(status != 11) { // if not edit
      date = Utils.getUnixTime();
      this.data.put("SaveDate", this.data, date);
    } else {
      status = 10;
    }

    // Serialized after SaveDate is set, so the file and both tables carry the same value.
    String content = (NativeJSON.stringify(Context.getCurrentContext(), this, this.data, null, null)).toString();
    FileUtils.writeStringToFile(file, content, Charset.defaultCharset());

    ContentValues values = new ContentValues();
    values.put("MobileID", this.getDocumentID());
    values.put("File", file.getName());
    values.put("Data", content);
    values.put("TheDate", Utils.getUnixTime());

    // restoreFromStorage rebuilds a lost file from this stored copy of the JSON.
    Database.insertOrUpdate("DocumentStorage", values);

    values = new ContentValues();
    // TheDate and PocketDocumentTypeID must exist in data as numbers, or these getters throw.
    values.put("TheDate", this.getTheDate());
    values.put("SaveDate", (date != null) ? date : this.getSaveDate());
    values.put("PocketDocumentTypeID", this.getPocketDocumentTypeID());
    values.put("VisitID", this.getVisitID());
    values.put("MobileID", this.getDocumentID());
    values.put("Status", status);
    values.put("TaskID", this.getTaskID());
    values.put("CardID", this.getCardID());
    values.put("ParentID", this.getParentID());
    values.put("CustomerID", this.getCustomerID());
    // The Metadata column mirrors data.metadata as JSON, or is null when it is absent, matching
    // what storeMetadata writes.
    values.put("Metadata", (this.data.containsKey("metadata")) ? (NativeJSON.stringify(Context.getCurrentContext(), this, this.data.get("metadata"), null, null)).toString() : null);

    Database.insertOrUpdate("MobileDocuments", values);
  }

  private File getFile() {
    return getFile(getDocumentID());
  }

  /**
   * All documents share one folder, and the id picks the file name, e.g. documents/<id>.smd under
   * data storage.
   */
  private static File getFile(String documentID) {
    return Storage.getDataStorageFile("documents/" + documentID + ".smd");
  }

  @JSGetter
  public String getDocumentID() {
    return this.uuid.toString();
  }

  @JSGetter
  public UUID getDocumentUUID() {
    return this.uuid;
  }

  /**
   * The key is required and must hold a number; a missing key yields null, and then the conversion
   * throws.
   */
  @JSGetter
  public Long getTheDate() {
    return ((Number)this.data.get("TheDate")).longValue();
  }

  @JSGetter
  public Long getSaveDate() {
    return ((Number)this.data.get("SaveDate")).longValue();
  }

  @JSGetter
  public Integer getPocketDocumentTypeID() {
    return ((Number)this.data.get("PocketDocumentTypeID")).intValue();
  }

  /**
   * Optional fields return null when the key is absent; VisitID and ParentID are taken as text
   * through toString.
   */
  private String getVisitID() {
    return (this.data.get("VisitID") != null) ? this.data.get("VisitID").toString() : null;
  }

  /**
   * Numeric optional ids are truncated to int, e.g. 42.7 becomes 42.
   */
  private Integer getCustomerID() {
    return (this.data.get("CustomerID") != null) ? ((Number) this.data.get("CustomerID")).intValue() : null;
  }

  private Integer getTaskID() {
    return (this.data.get("TaskID") != null) ? ((Number) this.data.get("TaskID")).intValue() : null;
  }

  private Integer getCardID() {
    return (this.data.get("CardID") != null) ? ((Number) this.data.get("CardID")).intValue() : null;
  }

  private String getParentID() {
    return (this.data.get("ParentID") != null) ? this.data.get("ParentID").toString() : null;
  }

  @Override
  public String getClassName() {
    return "Document";
  }

  /**
   * Runs restore_document once for each DocumentStorage row of the document whose Link is null,
   * passing the row id and the target path <documents dir>/<File>, and logs the row count. A
   * journal entry of type 0 is written either way, with the exception message on failure, and the
   * method returns false only when the query throws.
   */
  public static boolean restoreFromStorage(UUID document) {
    JsonObject log = new JsonObject();
    log.addProperty("message", "restoreFromStorage");
    log.addProperty("document", document.toString());
    try {
      Cursor cursor = Database.query("SELECT restore_document(rowid, ? || '/' || File) FROM DocumentStorage WHERE MobileID = ? AND Link IS NULL", Storage.getDataStorage("documents"), document);
      Log.i("restore_document", document + "; result: " + cursor.getCount());
      cursor.close();
    } catch (Exception e) {
      log.addProperty("error", e.getMessage());
      Journal.write(0, log);
      return false;
    }

    Journal.write(0, log);
    return true;
  }

}
