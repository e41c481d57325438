/*
 * Lists drive files as rows showing description, date and size, a status icon for whether the file
 * is valid, and an optional section header. Tapping a row checks the file, records the open in the
 * journal, and launches an external viewer for a result. filter keeps the files whose fields match
 * every param and passes the list to setDiff, not rewriting mDataset directly. Item ids come from
 * fileID.
 */
package com.galdetro.ffm.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.galdetro.ffm.DriveActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.widget.StatusIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DriveAdapter extends FilterableAdapter<DriveAdapter.ViewHolder, DriveItemData> {

    /**
     * Declared as an inner class, so each holder keeps a reference to its adapter instance.
     */
    public class ViewHolder extends BaseViewHolder<DriveActivity> {
        @BindView(R.id.item)
        LinearLayout item;
        @BindView(R.id.file_name)
        TextView file_name;
        @BindView(R.id.file_size)
        TextView file_size;
        @BindView(R.id.status)
        StatusIndicator status;
        @BindView(R.id.header)
        TextView header;

        private DriveItemData data;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            item.setOnClickListener(OnSingleClickListener.wrap((view) -> {
                // Nothing happens unless Checker accepts the file. Only then is a viewer intent
                // built.
                if (Checker.checkDriveFileValid(context, data)) {
                    Intent intent = data.getIntent(context);
                    // When no installed app can handle the intent, a toast names the file
                    // extension so the user can install a viewer, and nothing is journaled.
                    if (intent.resolveActivity(((DriveActivity)context).getPackageManager()) != null) {
                        JsonObject object = new JsonObject();
                        object.addProperty("date", Utils.getUnixTime());
                        object.addProperty("action", "open");
                        object.addProperty("fileId", data.fileID);
                        // The open is logged with the current Unix time and the file id, and then
                        // the intent itself is logged, before the viewer starts.
                        Journal.write(12, object);
                        Journal.writeIntent(data.fileID, null, intent);
                        Utils.navigateForResult(context, intent, data.fileID);
                    } else
                        Toast.makeText(context, ((DriveActivity)context).getString(R.string.MTK_Common_SetupFileViewer, data.fileExt), Toast.LENGTH_LONG).show();
                }
            }));
        }

        void bind(DriveItemData data) {
            this.data = data;
            // A green eye icon marks a valid file, and a red download icon marks one that is not.
            status.setImageResource(data.isValid() ? R.drawable.ic_visibility_green_48dp : R.drawable.ic_cloud_download_red_48dp);
            file_name.setText(data.fileDescription);
            file_size.setText(
                    file_size.getContext().getString(
                            R.string.MTK_DriverAdapter_ViewHolder_SetDate,
                            new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(new Date(data.fileDate * 1000L)),
                            FileUtils.byteCountToDisplaySize(data.fileSize)
                    )
            );
            // The header is shown only on rows that carry one, and is otherwise removed from the
            // layout.
            if (data.header != null) {
                header.setVisibility(View.VISIBLE);
                header.setText(data.header);
            } else
                header.setVisibility(View.GONE);
        }
    }

    @Override
    public void filter(Map<String, Object> params) {
        List<DriveItemData> items = new ArrayList<>();

        for (DriveItemData file : getOriginalData()) {
            boolean visible = true;

            for (Map.Entry<String, Object> entry : params.entrySet())
                if (!file.get(entry.getKey()).toString().equals(entry.getValue())) {
                    visible = false;
                    break;
                }

            if (visible)
                items.add(file);
        }
        // setDiff receives the filtered list, and no sort is applied here.
        setDiff(items);
    }

    public DriveAdapter(List<DriveItemData> files) {
        super(files);
    }

    @Override
    public DriveAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drive_item, parent, false);
        return new DriveAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DriveAdapter.ViewHolder viewHolder, int position) {
        DriveItemData file = mDataset.get(position);
        viewHolder.bind(file);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public long getItemId(List<DriveItemData> dataset, int position) {
        // The file id serves as the stable item id, so two files sharing a fileID would get the
        // same id.
        return dataset.get(position).fileID;
    }
}
