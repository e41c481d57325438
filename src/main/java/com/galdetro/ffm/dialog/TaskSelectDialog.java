/*
 * Lets the user pick one task from a script array of task objects. show skips the dialog when
 * there is exactly one task and returns false when there are none. Otherwise onCreateDialog lists
 * the tasks as HTML labels and passes the tapped one to the listener.
 */
package com.galdetro.ffm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class TaskSelectDialog extends DialogFragment {
  private NativeArray model;

  /**
   * When true, only tasks that have a DocumentID are listed.
   */
  private boolean readOnly;

  private TaskSelectDialog.OnSelectListener listener;


  public TaskSelectDialog(NativeArray model, boolean readOnly, OnSelectListener listener) {
    this.model = model;
    this.listener = listener;
    this.readOnly = readOnly;
  }

  /** The system recreates a shown dialog with this constructor; without its listener, it closes. */
  public TaskSelectDialog() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (listener == null)
      dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity context = getActivity();

    List<CharSequence> items = new ArrayList<>();

    // Kept in step with items so the tapped index maps back to its task.
    final List<NativeObject> tasks = new ArrayList<>();
    for (NativeObject task : (Iterable<NativeObject>) model) {
      if (!task.has("DocumentID", task) && readOnly) {
        continue;
      }

      String taskName = task.get("TaskName").toString();

      // Tasks with a DocumentID are shown in bold behind a checked-box mark, followed by their
      // metadata errors in red.
      if (task.has("DocumentID", task)) {
        taskName = "<b>\u2611 " + taskName + "</b>";

        if (task.has("Metadata", task)) {
          NativeObject metadata = (NativeObject) task.get("Metadata");

          if (metadata.has("errors", task) && metadata.get("errors") != null) {
            taskName += "<br/><font color='red'>" + StringUtils.join((NativeArray) metadata.get("errors"), "</br>") + "</font>";
          }
        }
      }

      items.add(Utils.fromHtml(taskName));

      tasks.add(task);
    }

    // The positive button only closes the dialog.
    return new AlertDialog.Builder(context).setTitle(R.string.MTK_TaskSelectDialog_SelectTask).setItems(items.toArray(new CharSequence[items.size()]), (dialog, which) -> listener.onSelect(tasks.get(which))).setPositiveButton(R.string.MTK_TaskSelectDialog_Cancel, null).create();
  }

  /**
   * Returns false for an empty model. A single task goes straight to the listener without the
   * readOnly filter, and two or more open the dialog.
   */
  public boolean show(AppCompatActivity activity) {
    if (model.size() == 1) {
      listener.onSelect((NativeObject) model.get(0));
    } else if (model.size() > 1) {
      show(activity.getSupportFragmentManager(), "tasks");
    } else {
      return false;
    }

    return true;
  }

  public interface OnSelectListener {
    void onSelect(NativeObject task);
  }

}
