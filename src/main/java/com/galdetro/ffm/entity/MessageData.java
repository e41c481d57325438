/*
 * Loads the messages addressed to an employee for a customer and card: getCursor runs the query,
 * and fromCursor maps the current row by column name.
 */
package com.galdetro.ffm.entity;

import android.database.Cursor;

import com.galdetro.ffm.database.Database;

public class MessageData
{
  public int messageId;
  public String messageText;
  public int customerId;
  public int cardId;

  public static Cursor getCursor(int employeeId, int customerId, int cardId)
  {
    // A CustomerID of -1 makes a message match every customer, so the result mixes
    // customer-specific and general messages.
    return Database.query("SELECT MessageID, CustomerID, CardID, MessageText FROM Messages " +
            "WHERE EmployeeID = ? AND (CustomerID = ? OR CustomerID = -1) AND CardID = ?",
            employeeId, customerId, cardId);
  }

  public static MessageData fromCursor(Cursor cursor)
  {
    MessageData message = new MessageData();
    // Looking columns up by name keeps this mapping independent of the SELECT order.
    message.messageId = cursor.getInt(cursor.getColumnIndex("MessageID"));
    message.messageText = cursor.getString(cursor.getColumnIndex("MessageText"));
    message.customerId = cursor.getInt(cursor.getColumnIndex("CustomerID"));
    message.cardId = cursor.getInt(cursor.getColumnIndex("CardID"));

    return message;
  }
}
