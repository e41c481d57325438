/*
 * Shows a list card of tasks for the current employee, customer and visit, read from the local
 * database through TaskData. getData turns each cursor row into a TaskData, keeps the last row in
 * taskItem, and clears the skip flag when any row exists. load then decides whether the create
 * button is shown. That button's handler reads taskItem.itemId, which getData fills. blink
 * highlights the row whose document id matches a given task id.
 */
package com.galdetro.ffm.cards;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetro.ffm.R;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.entity.TaskData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class TaskViewHolder extends ListViewHolder<TaskData> {

  public TaskViewHolder(
      NativeArray cards, int index, int type, String title, boolean readOnly, View root) {
    super(cards, index, type, title, readOnly, root);
    // Opens the task activity with no document and with the item id of the last loaded task.
    create.setOnClickListener(OnSingleClickListener.wrap(view -> open(null, taskItem.itemId, false)));
  }

  @Override
  public Class getActivityClass() {
    return TaskActivity.class;
  }

  @Override
  public List<TaskData> getData() {
    Cursor cursor = TaskData.getCursor(employeeId, getDocumentType(), customerId, visitId, getCardId(null), readOnly);
    // Sized to the row count up front, so the list does not need to grow while rows are added.
    List<TaskData> data = new ArrayList<>(cursor.getCount());
    if (cursor.moveToFirst()) {
      do {
        // The assignment runs for every row, so taskItem ends up holding the last row.
        data.add(taskItem = TaskData.fromCursor(cursor));
      } while (cursor.moveToNext());
      // Cleared only when at least one row exists; an empty cursor leaves the skip flag as it was.
      setSkip(false);
    }
    cursor.close();
    return data;
  }

  private TaskData taskItem;

  public static View getView(Context context, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.card_list, parent, false);
  }

  @Override
  public void setEnabled(boolean enabled, boolean deleted) {
    super.setEnabled(enabled, deleted);
    create.setEnabled(enabled);
  }

  @Override
  public void hideActions(boolean hide) {
    create.setVisibility(hide ? View.GONE : View.VISIBLE);
  }

  @Override
  public int load(NativeObject parameters) {
    int count = super.load(parameters);
    int max = getDocumentsCountLimit();
    // The create button is hidden when the card is read-only, multiple documents are not allowed,
    // nothing was loaded, or the limit is reached; a max of 0 means no limit. For example, max 3
    // with count 3 hides it, and max 0 with count 5 shows it.
    if (readOnly || !getAllowMany() || count <= 0 || (max != 0 && count >= max)) {
      create.setVisibility(View.GONE);
    } else {
      create.setVisibility(View.VISIBLE);
    }
    return count;
  }

  /**
   * A linear scan: the first matching row blinks and later matches are ignored; no match does
   * nothing.
   */
  public void blink(UUID taskId) {
    for (int i = 0; i < data.size(); i++) {
      if (taskId.equals(data.get(i).documentId)) {
        blink(i);
        break;
      }
    }
  }
}
