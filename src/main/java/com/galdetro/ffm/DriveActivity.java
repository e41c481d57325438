package com.galdetro.ffm;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.galdetro.ffm.adapters.DriveAdapter;
import com.galdetro.ffm.common.Sync;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.scriptable.Journal;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeObject;

/**
 * The drive: the files shown in "my files" (DriveFiles.ShowInMyFiles), grouped by FileGroup under
 * a header. A tap opens a file through DriveAdapter; a missing or damaged file is offered for
 * download first (Checker.checkDriveFileValid), and the list is read again when the download ends.
 * It loads no script.
 */
public class DriveActivity extends BaseActivity {
    @BindView(R.id.drive)
    RecyclerView drive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);
        ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.MTK_DriveActivity_Title);
        }

        drive.setLayoutManager(new LinearLayoutManager(this));
        drive.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        load();
    }

    /**
     * A new adapter, so that the rows of files downloaded meanwhile show their new state.
     */
    private void load() {
        List<DriveItemData> files = new ArrayList<>();
        Cursor cursor = Database.query("SELECT * FROM DriveFiles WHERE ShowInMyFiles = ? ORDER BY FileGroup, FileDescription", 1);
        String group = null;
        while (cursor.moveToNext()) {
            DriveItemData file = DriveItemData.fromCursor(cursor);
            // The first file of each group carries the group's name as its header.
            if (file.fileGroup != null && !file.fileGroup.equals(group))
                file.header = file.fileGroup;
            group = file.fileGroup;
            files.add(file);
        }
        cursor.close();
        drive.setAdapter(new DriveAdapter(files));
    }

    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);
        if (Sync.STOP_SYNC.equals(intent.getAction()) && Sync.ACTION_DRIVE.equals(intent.getStringExtra("action")))
            load();
    }

    /**
     * A viewer closed: the request code is the id of the file it showed (see DriveAdapter).
     */
    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
        JsonObject object = new JsonObject();
        object.addProperty("date", Utils.getUnixTime());
        object.addProperty("action", "close");
        object.addProperty("fileId", requestCode);
        Journal.write(12, object);
        super.onActivityResultLock(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Utils.navigateUp(this);
    }

    @Override
    public void startup(NativeObject config) {
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, BaseScriptProxy scriptProxy) {
    }
}
