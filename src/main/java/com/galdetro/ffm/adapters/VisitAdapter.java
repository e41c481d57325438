/*
 * Shows the visit entries of a script array and opens, checks or syncs them through the hosting
 * VisitActivity, depending on each entry's Type. The constructor copies the array's entries into
 * its own list, so adding or removing array entries later does not change the row count. apply
 * fills a row from its NativeObject and may lower its status to 3 when a visit's documents are not
 * available offline. onClick reads the same stored object to decide what to launch.
 */
package com.galdetro.ffm.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.galdetro.ffm.CardActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.VisitActivity;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class VisitAdapter extends RecyclerView.Adapter<VisitAdapter.ViewHolder> {

  private final List<NativeObject> mDataset;

  public VisitAdapter(NativeArray items) {
    mDataset = new ArrayList<>(items.size());

    for (NativeObject item : (Iterable<NativeObject>) items) {
      mDataset.add(item);
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final Context context = parent.getContext();

    final View view = LayoutInflater.from(context).inflate(R.layout.visit_item, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, int i) {
    viewHolder.apply(mDataset.get(i));
  }

  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  /**
   * This is an inner class. context comes from BaseViewHolder and is typed as VisitActivity.
   */
  public class ViewHolder extends BaseViewHolder<VisitActivity> {
    @BindView(R.id.item) LinearLayout item;
    @BindView(R.id.status) StatusIndicator status;
    @BindView(R.id.content) DynamicLayout content;
    @BindView(R.id.lock) ImageView lock;
    @BindView(R.id.header) TextView header;
    @BindView(R.id.progress) ProgressBar progress;

    private NativeObject data;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      // A layout failure from visits_item.json is logged and shown inside content, so the holder
      // is still created.
      try {
        content.inflate(Utils.getLayout("visits_item.json"));
      } catch (Exception e) {
        Exceptions.log(e);
        content.setError(e);
      }
    }

    @OnClick({R.id.status, R.id.item})
    public void onClick() {
      if (!context.preventDoubleClick()) return;
      // Type selects the action: 2, 4 and 7 do nothing, 3 runs checkLocation, 5 syncs, 6 starts a
      // VisitActivity, and any other value opens CardActivity. Type must be numeric for the cast.
      int type = ((Number) data.get("Type")).intValue();
      switch (type) {
        default:
          // The card opens read-only when the row's Lock text parses as true or the read-only
          // preference is set. The adapter position plus one is the request code, so row 0 uses
          // request code 1.
          Intent intent = new Intent(context, CardActivity.class)
              .putExtra("EmployeeId", context.getEmployeeId())
              .putExtra("CustomerId", context.getCustomerId())
              .putExtra("AdapterPosition", getBindingAdapterPosition())
              .putExtra("DocumentTypeId", context.getDocumentTypeId())
              .putExtra("ReadOnly", Boolean.parseBoolean(data.get("Lock").toString()) || Preferences.Current.getReadOnly());

          // VisitId and WorkflowId are added only when present, and WorkflowID must parse as an
          // int.
          if (data.get("VisitID") != null) intent.putExtra("VisitId", data.get("VisitID").toString());
          if (data.get("WorkflowID") != null) intent.putExtra("WorkflowId", Integer.parseInt(data.get("WorkflowID").toString()));

          // For a new visit, navigation proceeds only if checkNewVisit approves. For an existing
          // visit, the card opens only when checkDocumentsExists returns an empty list.
          if (data.get("VisitID") == null) {  // Проверяет необходимость заполнения документов если визит новый
            if (Checker.checkNewVisit(context, context.getCustomerId(), context.getDocumentTypeId())) {
              Utils.navigateForResult(context, intent, getBindingAdapterPosition() + 1) ;
            }
          } else {
            if (Checker.checkDocumentsExists(context, data.get("VisitID").toString(), intent.getExtras()).size() == 0) {
              Utils.navigateForResult(context, intent, getBindingAdapterPosition() + 1) ;
            }
          }

          break;
        case 2:
        case 4:
        case 7:
          break;
        case 3:
          // The callback disables the row and shows a white spinner; the next apply resets both.
          context.checkLocation(() -> {
            item.setEnabled(false);
            progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            progress.setVisibility(View.VISIBLE);
          });
          break;
        case 5:
          context.sync();
          break;
        case 6:
          VisitActivity.start(context, context.getEmployeeId(), 0, 19, 0);
          break;
      }
    }

    void apply(NativeObject data) {
      this.data = data;
      // Resetting enabled and progress first clears the location-check state a recycled holder may
      // still show.
      item.setEnabled(true);
      progress.setVisibility(View.GONE);

      context.getScriptProxy().applyItemData(data, content);

      // The script's Status is the default indicator state; only Type 1 rows can override it.
      int state = ((Number) data.get("Status")).intValue();
      if (((Number) data.get("Type")).intValue() == 1) {
        try {
          List<JsonObject> list = new Gson().fromJson(data.get("Documents").toString(), new TypeToken<List<JsonObject>>(){}.getType());

         // Проверка что все документы офлайн доступны
          for (JsonObject obj : list) {
            String id = obj.get("DocumentId").getAsString();
            // A document with no local .smd file counts as missing unless InStorage is 1 and
            // restoreFromStorage succeeds. The first missing document sets state 3 and ends the
            // loop. For example, with two documents where the first file exists and the second is
            // absent with InStorage 0, state becomes 3.
            if (!Storage.getDataStorageFile("documents/" + id + ".smd").exists()) {
              if (obj.get("InStorage").getAsInt() != 1 || !Document.restoreFromStorage(UUID.fromString(id))) {
                state = 3;
              }
              if (state == 3) {
                break;
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Required and Lock are parsed from their text, so only "true" in any letter case counts as
      // set.
      status.state(state, Boolean.parseBoolean(data.get("Required").toString()));
      lock.setVisibility(Boolean.parseBoolean(data.get("Lock").toString()) ? View.VISIBLE : View.GONE);
      // A Header entry shows a section title above the row, colored with the activity's primary
      // color. Rows without one hide the header, which otherwise would stay visible on a recycled
      // holder.
      if (data.containsKey("Header")) {
        header.setVisibility(View.VISIBLE);
        header.setText(data.get("Header").toString());
        header.setBackgroundColor(context.colorPrimary);
      } else {
        header.setVisibility(View.GONE);
      }
    }
  }
}
