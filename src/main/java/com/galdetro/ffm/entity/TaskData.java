/*
 * Represents a task on a visit card, together with the mobile document recorded for it, if any.
 * getCursor returns tasks that have documents and, unless tasksOnly, related tasks that still have
 * none. fromCursor maps each row by column position.
 */
package com.galdetro.ffm.entity;

import android.database.Cursor;

import com.galdetro.ffm.database.Database;

import java.util.UUID;

public class TaskData extends DocumentData
{
  public String name;

  public TaskData(int documentType)
  {
    super(documentType);
  }

  public static Cursor getCursor(int employeeId, int documentTypeId, int customerId, String instanceId, int cardId, boolean tasksOnly)
  {
    // When ReplaceMobileDocuments maps the visit's document to a replacement, TaskID, MobileID,
    // TheDate and Metadata come from the replacement, while Status stays that of the original. The
    // UNION branch lists tasks linked through TaskRelations, where a NULL customer or employee
    // acts as a wildcard, that have no document yet. In that branch, for customer 42, a relation
    // row with CustomerID -42 for the same task, card and employee hides the task. ?5 exists only
    // in that branch.
    return Database.query("SELECT ld.PocketDocumentTypeID, IFNULL(rd.TaskID, t.TaskID) AS TaskID, t.TaskName, ld.CardID, IFNULL(rd.MobileID, ld.MobileID) AS MobileID, ld.Status, IFNULL(rld.TheDate, ld.TheDate) AS TheDate, IFNULL(rld.Metadata, ld.Metadata) AS Metadata FROM Tasks t " +
            "INNER JOIN MobileDocuments ld ON ld.TaskID = t.TaskID AND ld.PocketDocumentTypeID = ?1 AND ld.CustomerID = ?2 AND ld.VisitID = ?3 AND ld.CardID = ?4 " +
            "LEFT JOIN ReplaceMobileDocuments rd ON rd.OriginalMobileID = ld.MobileID " +
            "LEFT JOIN MobileDocuments rld ON rld.MobileID = rd.MobileID " +
            (tasksOnly ? "" : "UNION SELECT ?1 AS PocketDocumentTypeID, t.TaskID, t.TaskName, tr.CardID, null as MobileID, 0 as Status, null as TheDate, null as Metadata FROM Tasks t " +
                    "INNER JOIN TaskRelations tr ON (tr.CustomerID = ?2 OR tr.CustomerID IS NULL) AND (tr.EmployeeID = ?5 OR tr.EmployeeID IS NULL) AND tr.CardID = ?4 AND tr.TaskID = t.TaskID " +
                    "LEFT JOIN MobileDocuments ld ON ld.TaskID = t.TaskID AND ld.PocketDocumentTypeID = ?1 AND ld.CustomerID = ?2 AND ld.VisitID = ?3 AND ld.CardID = ?4 " +
                    "WHERE ld.TaskID IS NULL " +
                    // Исключение задач, для которых у клиента есть запись с отрицательным CustomerID:
                    "AND NOT EXISTS(SELECT 1 FROM TaskRelations ts WHERE ts.TaskID = tr.TaskID AND ts.CardID = tr.CardID AND ts.CustomerID < 0 AND ABS(ts.CustomerID) = ?2 AND ts.EmployeeID = ?5)"),
            tasksOnly ? new Object[] { documentTypeId, customerId, instanceId, cardId } :
            new Object[] { documentTypeId, customerId, instanceId, cardId, employeeId });
  }

  public static TaskData fromCursor(Cursor cursor)
  {
    // Indexes 0 to 7 follow the SELECT order of getCursor.
    TaskData task = new TaskData(cursor.getInt(0));
    task.itemId = cursor.getInt(1);
    task.name = cursor.getString(2);
    task.cardId = cursor.getInt(3);

    // A null MobileID marks a task with no document, so documentId stays null and state stays 0.
    if (!cursor.isNull(4))
    {
      task.documentId = UUID.fromString(cursor.getString(4));
      task.state = cursor.getInt(5);
      task.date = cursor.getInt(6);
      task.metadata = cursor.getString(7);
    }

    return task;
  }
}
