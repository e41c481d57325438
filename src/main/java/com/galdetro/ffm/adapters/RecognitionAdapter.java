/*
 * Lists recognition scenes held in a script array and lets each row open, edit, delete or report
 * its scene through the hosting RecognitionActivity. onBindViewHolder passes the row's
 * NativeObject to ViewHolder.apply. apply stores the object and sets the status icon, button
 * visibility and enabled state from the SceneID, Valid and FileKey entries and from the activity's
 * readOnly and viewExternalReport settings. Click handlers read the stored object later, so they
 * act on whatever item was last applied to that holder. The adapter keeps the array it was given,
 * and getData returns that same list.
 */
package com.galdetro.ffm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.galdetro.ffm.R;
import com.galdetro.ffm.RecognitionActivity;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class RecognitionAdapter extends RecyclerView.Adapter<RecognitionAdapter.ViewHolder> {
  private final List<NativeObject> mDataset;

  public RecognitionAdapter(NativeArray items) {
    mDataset = items;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final Context context = parent.getContext();

    final View view = LayoutInflater.from(context).inflate(R.layout.recognition_item, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int i) {
    viewHolder.apply(getItem(i));
  }

  public List<NativeObject> getData() {
    return mDataset;
  }

  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  public NativeObject getItem(int index) {
    return mDataset.get(index);
  }

  /**
   * context is inherited from BaseViewHolder and typed as RecognitionActivity; the constructor
   * binds the views with ButterKnife before using them.
   */
  public static class ViewHolder extends BaseViewHolder<RecognitionActivity> {
    @BindView(R.id.status) StatusIndicator status;
    @BindView(R.id.content) DynamicLayout content;
    @BindView(R.id.action_delete) ImageButton action_delete;
    @BindView(R.id.edit) AppCompatButton edit;
    @BindView(R.id.report) AppCompatButton report;
    @BindView(R.id.action) View action;

    /**
     * The item last passed to apply; every click handler reads it.
     */
    private NativeObject data;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      // content may be absent from the layout. A failure to build it from recognition_item.json is
      // logged and shown inside the view, so holder creation continues.
      if (content != null) {
        try {
          content.inflate(Utils.getLayout("recognition_item.json"));
        } catch (Exception e) {
          Exceptions.log(e);
          content.setError(e);
        }
      }

      // Visibility is set once when the holder is created, so it reflects readOnly at that moment
      // and not at each bind.
      if (action_delete != null)
        action_delete.setVisibility(context.readOnly ? View.GONE : View.VISIBLE);

      action.setOnClickListener(OnSingleClickListener.wrap(v -> {
        // When the activity's document status is 30 or higher, the row opens the report after the
        // drive file check passes. Below 30, it reopens the camera for the scene. A null
        // DriveItemData stops the click.
        if (context.getScriptProxy().getDocument().getStatus() >= 30) {
          DriveItemData dd = DriveItemData.fromJson(data, "documents/" + context.getScriptProxy().getDocument().getDocumentID());
          if (dd == null) return;
          if (Checker.checkDriveFileValid(context, dd))
            onReport();
        } else
          context.openCamera(null, data.get("SceneID").toString(), (String) data.get("SceneTypeCode"));
      }));
    }

    @Optional
    @OnClick(R.id.action_delete)
    public void onDelete() {
      // When preventDoubleClick returns false, this tap is ignored.
      if (!context.preventDoubleClick()) return;
      context.showDialog(new AlertDialog.Builder(context)
          .setTitle(R.string.MTK_CardActivity_Deleting)
          .setMessage("Удалить сцену?")
          .setNegativeButton(R.string.MTK_String_Cancel, null)
          .setPositiveButton(R.string.MTK_String_Delete, (ignore, which) -> {
            // Removal is handed to the activity by scene id, and only after the positive button is
            // pressed.
            context.removeScene(data.get("SceneID").toString());
          })
      );
    }

    @Optional @OnClick(R.id.edit)
    public void onEdit() {
      context.openCamera(null, data.get("SceneID").toString(), (String) data.get("SceneTypeCode"));
    }

    @Optional
    @OnClick(R.id.report)
    public void onReport() {
      context.openReport(data.get("SceneID").toString(), (String) data.get("SceneTypeCode"));
    }

    void apply(NativeObject data) {
      this.data = data;
      // Status and buttons are updated only for items with a SceneID. Other items keep the button
      // state left from an earlier bind of this holder, but their content is still refreshed
      // below.
      if (data.get("SceneID", data) != null && data.get("SceneID", data) != Scriptable.NOT_FOUND) {
        if (data.has("Valid", data)) {
          // Valid counts as true only when it equals Boolean true; any other value shows the red
          // icon.
          boolean valid = data.get("Valid", data).equals(true);
          report.setVisibility(View.GONE);
          // Read-only: the row is disabled unless viewExternalReport is 3, which re-enables it and
          // shows report. Editable: the row and edit are enabled, and report is shown for modes 2
          // or 3 when the scene is valid. For example, editable with mode 2 and Valid false gives
          // edit visible and report hidden.
          if (context.readOnly) {
            action.setEnabled(false);
            edit.setVisibility(View.GONE);
            if (context.viewExternalReport == 3) {
              report.setVisibility(View.VISIBLE);
              action.setEnabled(true);
            }
          } else {
            action.setEnabled(true);
            edit.setVisibility(View.VISIBLE);
            if ((context.viewExternalReport == 2
                || context.viewExternalReport == 3)
                && valid)
              report.setVisibility(View.VISIBLE);
          }
          status.setImageResource(valid
              ? R.drawable.ic_checkbox_marked_circle_green
              : R.drawable.ic_attention_marked_circle_red);
        } else {
          // Without Valid, FileKey decides. No FileKey gives a disabled row and indicator state 2;
          // a FileKey gives an enabled row and state 3. Edit and report are hidden in both cases.
          if (data.get("FileKey", data) == null || data.get("FileKey", data) == Scriptable.NOT_FOUND) {
            action.setEnabled(false);
            edit.setVisibility(View.GONE);
            report.setVisibility(View.GONE);

            status.state(2, false);
          } else {
            action.setEnabled(true);
            edit.setVisibility(View.GONE);
            report.setVisibility(View.GONE);

            status.state(3, false);
          }
        }
      }
      // The script proxy fills content for every item, including items without a SceneID.
      context.getScriptProxy().applyItemData(data, content);
    }

    /**
     * Runs four 200 ms passes (dim to 0.2 alpha, restore, dim, restore), so the row blinks twice
     * and ends at full opacity after 800 ms.
     */
    public void blink() {
      Animation anim = new AlphaAnimation(1.0f, 0.2f);
      anim.setDuration(200);
      anim.setRepeatMode(Animation.REVERSE);
      anim.setRepeatCount(3);
      itemView.startAnimation(anim);
    }
  }
}
