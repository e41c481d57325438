/*
 * Declares the Visits table and a VisitsView that groups each visit with its mobile documents to
 * derive close and completion values. drop removes the view before the table. create adds the view
 * without IF NOT EXISTS, so the view must be absent when create runs.
 */
package com.galdetro.ffm.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class VisitTable extends Table {

    public static final String TABLE_NAME = "Visits";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String[] getTableColumns() {
        return new String[] { "VisitID TEXT PRIMARY KEY", "EmployeeID INTEGER", "SubEmployeeID INTEGER", "CustomerID INTEGER", "WorkflowID INTEGER", "IsCompleted INTEGER", "IsCompleteRequired INTEGER", "VisitStartTime INTEGER", "VisitEndTime INTEGER", "VisitCloseTime INTEGER", "MobileDocumentTypeID INTEGER" };
    }

    @Override
    public Table drop(SQLiteDatabase db) {
        // The view depends on Visits, so it is dropped before the table.
        db.execSQL("DROP VIEW IF EXISTS VisitsView");
        return super.drop(db);
    }

    @Override
    public Table create(SQLiteDatabase db) {
        super.create(db);
        // AutoCloseTime is VisitEndTime, or the latest document SaveDate when VisitEndTime is
        // null. IsCompletedEx needs every document Status to be at least 10, plus IsCompleted or a
        // nonzero VisitCloseTime earlier than the current Unix time in seconds. A visit with no
        // documents gets NULL or 0, never 1.
        db.execSQL("CREATE VIEW VisitsView AS SELECT v.*, IFNULL(v.VisitEndTime, MAX(md.SaveDate)) AS AutoCloseTime, MIN(md.Status) >= 10 AND (IsCompleted OR CASE VisitCloseTime WHEN 0 THEN 0 ELSE VisitCloseTime < CAST(strftime('%s', 'now') AS int) END) AS IsCompletedEx FROM Visits v LEFT JOIN MobileDocuments md ON md.VisitID = v.VisitID GROUP BY v.VisitID");
        return this;
    }
}
