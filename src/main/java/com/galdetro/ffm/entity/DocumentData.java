/*
 * Holds one stored mobile document and loads it from the database. getCursor selects
 * MobileDocuments rows for a customer, document type, visit and card, and fromCursor maps the
 * current row to a DocumentData by column position. Subclasses reuse these fields for task and
 * file items.
 */
package com.galdetro.ffm.entity;

import android.database.Cursor;

import com.galdetro.ffm.database.Database;

import java.util.UUID;

import org.mozilla.javascript.NativeObject;

public class DocumentData
{
  /**
   * Stays 0 until fromCursor copies the Status column.
   */
  public int state = 0;
  public int cardId;
  public int documentType;
  public int itemId;
  public UUID documentId;
  public int date;
  public int saveDate;
  public String metadata;
  public NativeObject calculatedMetadata;

  public DocumentData(int documentType)
  {
    this.documentType = documentType;
  }

  public static Cursor getCursor(int employeeId, int documentTypeId, int customerId, String instanceId, int cardId, boolean firstOnly)
  {
    return Database.query("SELECT PocketDocumentTypeID, MobileID, CardID, TheDate, SaveDate, Metadata, Status FROM MobileDocuments " +
            "WHERE CustomerID = ? AND PocketDocumentTypeID = ? AND VisitID = ? AND CardID = ? " +
            (firstOnly ? "LIMIT 1" : "ORDER BY TheDate"), customerId, documentTypeId, instanceId, cardId);
  }

  public static DocumentData fromCursor(Cursor cursor)
  {
    // Indexes 0 to 6 follow the SELECT order in getCursor, so a cursor from another query must
    // list the same columns in the same order. MobileID must hold a UUID string, or
    // UUID.fromString throws.
    DocumentData result = new DocumentData(cursor.getInt(0));
    result.documentId = UUID.fromString(cursor.getString(1));
    result.cardId = cursor.getInt(2);
    result.date = cursor.getInt(3);
    result.saveDate = cursor.getInt(4);
    result.metadata = cursor.getString(5);
    result.state = cursor.getInt(6);

    return result;
  }
}
