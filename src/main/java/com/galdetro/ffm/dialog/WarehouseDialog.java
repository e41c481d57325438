/*
 * Builds an alert dialog listing the stock balance of one product in each warehouse mapped to the
 * given employee, document type and customer. build runs one query and turns each result row into
 * a table row of four cells made by createCell. It places the table, or a no-data label when
 * nothing matches, inside a scroll view that becomes the dialog's content. The cursor is read
 * fully and closed before the dialog is created, so the dialog holds only views.
 */
package com.galdetro.ffm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;

public class WarehouseDialog
{
  public static Dialog build(Context context, int employeeId, int documentTypeId, int customerId, int productId)
  {
    ScrollView scrollView = new ScrollView(context);

    // Numbered parameters bind by position in the argument list, so ?1 is employeeId and ?4 is
    // productId. In WarehouseMapping a NULL column acts as a wildcard: a mapping row with
    // EmployeeID NULL applies to every employee. DISTINCT keeps a warehouse in the IN list once
    // even when several mapping rows match it.
    Cursor cursor = Database.query("SELECT o.OrganizationName, w.WarehouseName, s.Quantity, s.StockDate FROM StockBalance s " +
            "LEFT JOIN Organizations o ON o.OrganizationID = s.OrganizationID LEFT JOIN Warehouses w ON w.WarehouseID = s.WarehouseID " +
            "WHERE s.ProductID = ?4 AND s.WarehouseID IN (SELECT DISTINCT WarehouseID FROM WarehouseMapping WHERE (EmployeeID = ?1 OR EmployeeID IS NULL) AND " +
            "(PocketDocumentTypeID = ?2 OR PocketDocumentTypeID IS NULL) AND (CustomerID = ?3 OR CustomerID IS NULL))", employeeId, documentTypeId, customerId, productId);
    // moveToFirst returns false on an empty result, which selects the no-data label instead of the
    // table; when it returns true the cursor already sits on the first row for the do-while below.
    if (cursor.moveToFirst())
    {
      TableLayout tableLayout = new TableLayout(context);
      tableLayout.setPadding(1, 1, 1, 1);
      tableLayout.setBackgroundResource(R.drawable.table_dark);
      tableLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      tableLayout.setBackgroundResource(R.drawable.table_cell_dark);

      TableRow headerRow = new TableRow(context);
      // The two name columns have width 0 and weight 0.5 each, so they split whatever width is
      // left after the fixed 55 dp count and 80 dp date columns. The data rows repeat the same
      // layout parameters so their cells line up under these headers.
      headerRow.addView(createCell(context, context.getString(R.string.MTK_Warehouse_Organization), true,
              new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f)));
      headerRow.addView(createCell(context, context.getString(R.string.MTK_Warehouse_build_Stock), true,
              new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f)));
      headerRow.addView(createCell(context, context.getString(R.string.MTK_Warehouse_build_Count), true,
              new TableRow.LayoutParams(Utils.dpToPx(55), ViewGroup.LayoutParams.MATCH_PARENT)));
      headerRow.addView(createCell(context, context.getString(R.string.MTK_Warehouse_build_Data), true,
              new TableRow.LayoutParams(Utils.dpToPx(80), ViewGroup.LayoutParams.MATCH_PARENT)));
      tableLayout.addView(headerRow);

      // A do-while is used because moveToFirst has already positioned the cursor, so a loop that
      // called moveToNext first would skip row one.
      do
      {
        TableRow tableRow = new TableRow(context);
        tableRow.addView(createCell(context, cursor.getString(0), false,
                new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f)));
        tableRow.addView(createCell(context, cursor.getString(1), false,
                new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f)));
        tableRow.addView(createCell(context, cursor.getString(2), false,
                new TableRow.LayoutParams(Utils.dpToPx(55), ViewGroup.LayoutParams.MATCH_PARENT)));
        // StockDate is read as an int and turned into display text by Utils.getDate.
        tableRow.addView(createCell(context, Utils.getDate(cursor.getInt(3)), false,
                new TableRow.LayoutParams(Utils.dpToPx(80), ViewGroup.LayoutParams.MATCH_PARENT)));
        tableLayout.addView(tableRow);
      }
      while (cursor.moveToNext());

      scrollView.addView(tableLayout);
    }
    else
    {
      TextView nodata = new TextView(context);
      nodata.setTypeface(null, Typeface.BOLD);
      nodata.setTextColor(Color.BLACK);
      nodata.setGravity(Gravity.CENTER);
      nodata.setText(R.string.MTK_Warehouse_build_NoData);
      nodata.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
      scrollView.addView(nodata);
    }

    // Closing after both branches releases the cursor whether or not rows were found.
    cursor.close();

    // A positive button with a null listener still dismisses the dialog when pressed; the four
    // extra setView arguments are spacing in pixels around the scroll view.
    return new AlertDialog.Builder(context)
            .setTitle(R.string.MTK_Warehouse_build_OutOfStock)
            .setView(scrollView, 5, 70, 5, 0)
            .setPositiveButton("OK", null)
            .create();
  }

  /**
   * Creates one centred, padded table cell: dark gives header cells bold white text on black,
   * otherwise the cell gets black text on the cell drawable.
   */
  private static TextView createCell(Context context, String text, boolean dark, ViewGroup.LayoutParams params)
  {
    TextView cell = new TextView(context);
    cell.setLayoutParams(params);

    if (dark)
    {
      cell.setBackgroundColor(Color.BLACK);
      cell.setTypeface(null, Typeface.BOLD);
      cell.setTextColor(Color.WHITE);
    }
    else
    {
      cell.setBackgroundResource(R.drawable.table_cell_dark);
      cell.setTextColor(Color.BLACK);
    }

    cell.setPadding(5, 5, 5, 5);
    cell.setGravity(Gravity.CENTER);
    cell.setText(text);

    return cell;
  }
}
