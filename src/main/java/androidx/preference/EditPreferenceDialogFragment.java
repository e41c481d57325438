/*
 * Shows a dialog that edits one record, a Rhino NativeObject taken from an EditPreference (task
 * item) or an EditPreferenceCategory (group) that the target fragment finds by key. onCreateDialog
 * inflates the layout, and onBindDialogView fills in the title and colour. It then shows either a
 * list editor, a file section or a text field, chosen by the preference's type string. Edits are
 * kept in fields, and on dismiss onDialogClosed writes them back into the same NativeObject only
 * if the positive button was pressed, then calls callChangeListener before setValue. In the file
 * section, deleteFile and setFile push their changes to the preference at once, whichever button
 * later closes the dialog.
 */
package androidx.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galdetro.ffm.PhotoActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.DecimalDigitsInputFilter;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.widget.DynamicListView;

import dev.sasikanth.colorsheet.ColorSheet;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class EditPreferenceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument key for the preference key; newInstance stores it and getPreference reads it.
     */
    protected static final String ARG_KEY = "key";

    private Preference mPreference;
    /**
     * Record being edited, read in onBindDialogView and changed in place, so writes here also
     * change the preference's own value object.
     */
    private NativeObject data;
    /**
     * Preference type string used to choose the dialog section; categories get "", which matches
     * none of the type checks.
     */
    private String type;

    /**
     * Working copy of the list entries as TaskListItem objects, edited by the add, apply and
     * delete buttons and written back on a positive close.
     */
    private ArrayList<Object> mCheeseList = new ArrayList<>();
    /**
     * Last button pressed; onCreateDialog resets it to negative so that closing by back press or
     * an outside tap counts as a cancel.
     */
    private int mWhichButtonClicked;

    private DynamicListView listView;
    private TextInputEditText title, text;
    private TextInputLayout phTitle, phText;
    private View phFile, phList;
    private MaterialButton color, makePhoto, selectFile, deleteFile, viewFile;
    private AppCompatTextView fileMessage;

    /**
     * Colour chosen in the dialog as an ARGB int; only its RGB part is saved.
     */
    private int taskItemColor;

    public EditPreferenceDialogFragment() {
    }

    public static EditPreferenceDialogFragment newInstance(String key) {
        EditPreferenceDialogFragment fragment = new EditPreferenceDialogFragment();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Looks the preference up once through the target fragment and caches it; the fragment must
     * have a target that implements DialogPreference.TargetFragment and a key argument.
     */
    public Preference getPreference() {
        if (mPreference == null) {
            String key = getArguments().getString(ARG_KEY);
            final DialogPreference.TargetFragment fragment = (DialogPreference.TargetFragment)
                    getTargetFragment();
            mPreference = fragment.findPreference(key);
        }
        return mPreference;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies the dialog's inputs into data when positiveResult is true; on a cancel nothing is
     * written, apart from file changes that were already pushed.
     */
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Preference preference = getPreference();

            if (preference instanceof EditPreference) {

                // Alpha is dropped: 0xFF2196F3 is stored as "#2196F3".
                data.put("TaskItemColor", data, String.format("#%02X%02X%02X", Color.red(taskItemColor), Color.green(taskItemColor), Color.blue(taskItemColor)));
                data.put("TaksItemName", data, title.getText().toString().trim());

            } else {

                data.put("GroupColor", data, String.format("#%02X%02X%02X", Color.red(taskItemColor), Color.green(taskItemColor), Color.blue(taskItemColor)));
                data.put("GroupName", data, title.getText().toString().trim());

            }

            // List types, except PhotoListPreference, save the whole working list with fresh sort
            // orders.
            if ((type.contains("ListPreference") || type.contains("ListStatePreference")) && !type.equals("PhotoListPreference")) {

                NativeObject[] taksListStringItems = new NativeObject[mCheeseList.size()];
                int listItemSortOrder = 0;

                for (Object item : mCheeseList) {
                    // The array index is evaluated before ++ runs in the argument, so index 0 gets
                    // sort order 1 and index n-1 gets n: a three-item list is stored as orders 1,
                    // 2 and 3.
                    taksListStringItems[listItemSortOrder] = ((TaskListItem) item).get(++listItemSortOrder);
                }

                data.put("TasksListStringItems", data, new NativeArray(taksListStringItems));

            } else if (type.equals("FilePreference")) {
            } else if (type.contains("EditTextPreference")) {

                data.put("Value", data, text.getText().toString().trim());

            }

            // The listener can veto the change; setValue runs only if it accepts.
            if (preference.callChangeListener(data)) {
                if (preference instanceof EditPreference)
                    ((EditPreference) preference).setValue(data);
                else ((EditPreferenceCategory) preference).setValue(data);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;
    }

    /**
     * Any way of closing the dialog ends here, so the button recorded in onClick decides whether
     * the edits are kept.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        mWhichButtonClicked = Dialog.BUTTON_NEGATIVE;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.MTK_EditPreferenceDialogFragment_DialogTitle)
                .setPositiveButton(R.string.MTK_EditPreferenceDialogFragment_PositiveButton, this)
                .setNegativeButton(R.string.MTK_EditPreferenceDialogFragment_NegativeButton, this);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.preference_edit, null);
        onBindDialogView(contentView);
        builder.setView(contentView);

        return builder.create();
    }

    /**
     * Reads data and type from the preference, then sets up the section that matches the type; the
     * shared title and colour controls are set up last.
     */
    protected void onBindDialogView(View view) {
        Preference preference = getPreference();

        if (preference instanceof EditPreference) {

            EditPreference editPreference = (EditPreference) preference;
            data = editPreference.getValue();
            type = editPreference.getType();

        } else if (preference instanceof EditPreferenceCategory) {

            EditPreferenceCategory editPreferenceCategory = (EditPreferenceCategory) preference;
            data = editPreferenceCategory.getValue();
            type = "";

        }

        // A record with no GoalRequired flag is treated as required.
        boolean isRequired = !data.has("GoalRequired", data) || (boolean) data.get("GoalRequired", data);

        title = view.findViewById(R.id.title);
        text = view.findViewById(R.id.text);
        color = view.findViewById(R.id.color);
        fileMessage = view.findViewById(R.id.fileMessage);

        phTitle = view.findViewById(R.id.phTitle);
        phText = view.findViewById(R.id.phText);
        phFile = view.findViewById(R.id.phFile);
        phList = view.findViewById(R.id.phList);

        listView = view.findViewById(R.id.listView);

        // All type-specific sections start hidden; at most one branch below shows its own.
        phText.setVisibility(View.GONE);
        phFile.setVisibility(View.GONE);
        phList.setVisibility(View.GONE);

        listView.setVisibility(View.GONE);

        if ((type.contains("ListPreference") || type.contains("ListStatePreference")) && !type.equals("PhotoListPreference")) {

            // Without CanEditStruct, or when it is true, the add, edit and delete controls are
            // shown; otherwise the list can only be viewed.
            if (!data.has("CanEditStruct", data) || (boolean) data.get("CanEditStruct", data)) {
                phList.setVisibility(View.VISIBLE);
            }

            listView.setVisibility(View.VISIBLE);

            MaterialButton addItem = view.findViewById(R.id.addItem);
            MaterialButton deleteItem = view.findViewById(R.id.deleteItem);
            MaterialButton applyItem = view.findViewById(R.id.applyItem);

            TextInputEditText itemName = view.findViewById(R.id.itemName);
            TextInputLayout listItem = view.findViewById(R.id.phItemName);

            // Existing entries are wrapped in TaskListItem objects so they can be edited in place
            // and renumbered on save.
            NativeArray taksListStringItems = (NativeArray) data.get("TasksListStringItems", data);

            if (taksListStringItems != null) {
                for (Object item : taksListStringItems) {
                    mCheeseList.add(new TaskListItem((NativeObject) item));
                }
            }

            if (isRequired && mCheeseList.size() == 0) {
                listItem.setError(getString(R.string.MTK_EditPreferenceDialogFragment_AddValue));
            } else {
                listItem.setErrorEnabled(false);
            }

            // The add and apply buttons are enabled only while the item name field has text.
            itemName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        addItem.setEnabled(false);
                        applyItem.setEnabled(false);
                    } else {
                        addItem.setEnabled(true);
                        applyItem.setEnabled(true);
                    }
                }
            });

            // Clearing the field after the watcher is attached runs it once, so add and apply
            // start disabled.
            itemName.setText(null);

            deleteItem.setVisibility(View.GONE);

            // Delete removes the entry stored in the button's tag by the item click; TaskListItem
            // does not override equals, so the exact instance is removed.
            deleteItem.setOnClickListener(OnSingleClickListener.wrap(v -> {
                addItem.setVisibility(View.VISIBLE);
                deleteItem.setVisibility(View.GONE);
                applyItem.setVisibility(View.GONE);

                mCheeseList.remove(deleteItem.getTag());

                // Removing the last entry of a required list shows the error again.
                if (isRequired && mCheeseList.size() == 0) {
                    listItem.setError(getString(R.string.MTK_EditPreferenceDialogFragment_AddValue));
                } else {
                    listItem.setErrorEnabled(false);
                }

                itemName.setText(null);
                listView.setCheeseList(mCheeseList);
            }));

            applyItem.setVisibility(View.GONE);

            // Apply renames the tagged entry in place and switches the buttons back to add mode.
            applyItem.setOnClickListener(OnSingleClickListener.wrap(v -> {
                addItem.setVisibility(View.VISIBLE);
                deleteItem.setVisibility(View.GONE);
                applyItem.setVisibility(View.GONE);

                TaskListItem item = (TaskListItem) v.getTag();

                item.edit(itemName.getText().toString().trim());

                itemName.setText(null);
                listView.setCheeseList(mCheeseList);
            }));

            // Add appends a new entry with a null ListItemID; the list now has at least one entry,
            // so the error is cleared.
            addItem.setOnClickListener(OnSingleClickListener.wrap(view1 -> {
                mCheeseList.add(TaskListItem.create(itemName.getText().toString().trim()));

                listItem.setErrorEnabled(false);
                itemName.setText(null);
                listView.setCheeseList(mCheeseList);
            }));

            listView.setCheeseList(mCheeseList);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Tapping an entry switches to edit mode: its name fills the field with the cursor at
            // the end, and the entry is stored as the tag of both apply and delete.
            listView.setOnItemClickListener((parent, view12, position, id) -> {
                addItem.setVisibility(View.GONE);
                deleteItem.setVisibility(View.VISIBLE);
                applyItem.setVisibility(View.VISIBLE);

                Object o = parent.getItemAtPosition(position);

                itemName.setText(o.toString());
                itemName.setSelection(o.toString().length());

                applyItem.setTag(o);
                deleteItem.setTag(o);
            });

        } else if (type.equals("FilePreference")) {

            // File section: the button states depend on data and are set by
            // manageDriveFileButtons.
            phFile.setVisibility(View.VISIBLE);

            makePhoto = view.findViewById(R.id.makePhoto);
            selectFile = view.findViewById(R.id.selectFile);
            deleteFile = view.findViewById(R.id.deleteFile);

            viewFile = view.findViewById(R.id.viewFile);

            manageDriveFileButtons();

            // View is only visible when FileID is non-null, which is why FileID is cast without a
            // null check.
            viewFile.setOnClickListener(OnSingleClickListener.wrap(view1 -> {
                TaskActivity activity = ((TaskActivity) requireContext());

                Cursor c = DriveItemData.getCursor(((Number) data.get("FileID", data)).intValue(), 0);

                // If the stored file is valid it is opened by an external viewer; if it is not,
                // the user is offered a reload through activity.drive, filtered by this file ID
                // and type 0.
                if(c.moveToFirst()) {
                    DriveItemData dataFile = DriveItemData.fromCursor(c);

                    if(dataFile.isValid()) {
                        Intent intent = dataFile.getIntent(activity)
                                .putExtra("ItemID", preference.getKey())
                                .putExtra("CustomerId", activity.getCustomerID())
                                .putExtra("EmployeeId", activity.getEmployeeId());

                        // If no installed app can handle the intent, a toast names the file
                        // extension instead of launching.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            Journal.writeIntent(CustomPreference.RequestCode.VIEW.value, null, intent);
                            Utils.navigateForResult(activity, intent, CustomPreference.RequestCode.VIEW.value);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.MTK_Common_SetupFileViewer, dataFile.fileExt), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        activity.showDialog(new AlertDialog.Builder(activity)
                                .setTitle(R.string.MTK_DriverAdapter_ViewHolder_setTitle)
                                .setMessage(R.string.MTK_EditPreferenceDialogFragment_FileNotFound)
                                .setPositiveButton(R.string.MTK_DriverAdapter_ViewHolder_Load, (dialog, which) -> activity.drive("df.FileID = " + dataFile.fileID + " AND df.FileType = 0"))
                                .setNegativeButton(R.string.MTK_String_Cancel, null));
                    }
                }
                // The cursor is closed on every path through the handler, including when no row
                // was found.
                c.close();
            }));

            // Deleting hands the current file row to the preference, clears Value and pushes the
            // change straight away, without waiting for the dialog's positive button.
            deleteFile.setOnClickListener(OnSingleClickListener.wrap(view12 -> {
                NativeObject rowFile = (NativeObject) data.get("Value", data);
                ((EditPreference) preference).deleteFile(rowFile);

                data.put("Value", data, null);

                manageDriveFileButtons();

                if (preference.callChangeListener(data)) {
                    ((EditPreference) preference).setValue(data);
                }
            }));

            // If there is no file yet, PhotoActivity opens to take a new photo, but only while the
            // preference is enabled; if a file exists, it opens with its thumbnail, comment and
            // date, and Editable follows the enabled state.
            makePhoto.setOnClickListener(OnSingleClickListener.wrap(view12 -> {
                TaskActivity taskActivity = (TaskActivity) requireContext();
                Document doc = taskActivity.getDocument();

                NativeObject row = ((NativeObject) data.get("Value", data));
                if (row == null) {
                    if (getPreference().isEnabled()) {
                        Utils.navigateForResult(taskActivity, new Intent(taskActivity, PhotoActivity.class)
                                .putExtra("ItemID", getPreference().getKey())
                                .putExtra("DocumentID", doc.getDocumentID())
                                .putExtra("CustomerID", taskActivity.getCustomerID())
                                .putExtra("DisableComment", true), CustomPreference.RequestCode.PHOTO.value);
                    }
                } else {
                    Utils.navigateForResult(taskActivity, new Intent(taskActivity, PhotoActivity.class)
                            .putExtra("Thumbnail", row.get("photo").toString())
                            .putExtra("Comment", row.get("comment") == null ? null : row.get("comment").toString())
                            .putExtra("Date", ((Number) row.get("date")).longValue())
                            .putExtra("Editable", getPreference().isEnabled())
                            .putExtra("DisableComment", true)
                            .putExtra("ItemID", getPreference().getKey())
                            .putExtra("DocumentID", doc.getDocumentID())
                            .putExtra("CustomerID", taskActivity.getCustomerID()), CustomPreference.RequestCode.PHOTO.value);
                }
            }));

            // Lets the user pick any openable document of any MIME type; the result goes to
            // TaskActivity under the FILE request code.
            selectFile.setOnClickListener(OnSingleClickListener.wrap(view1 -> {
                TaskActivity taskActivity = (TaskActivity) requireContext();

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                Utils.navigateForResult(taskActivity, intent, CustomPreference.RequestCode.FILE.value);
            }));

        } else if (type.contains("EditTextPreference")) {

            // Both IDs are cast without null checks, so text records must carry TaskItemProperty
            // and TaskItemTypeID.
            int taskItemProperty = ((Number) data.get("TaskItemProperty", data)).intValue();
            int taskItemTypeID = ((Number) data.get("TaskItemTypeID", data)).intValue();

            Number precision = (Number) data.get("Precision", data);
            Object valueDef = data.get("Value", data);

            phText.setVisibility(View.VISIBLE);

            // With property 0 the field is labelled as a default value and has no required check;
            // otherwise an empty required field shows an error as the user types.
            if (taskItemProperty == 0) {
                phText.setHint(getString(R.string.MTK_EditPreferenceDialogFragment_DefaultValue));
            } else {
                phText.setHint(getString(R.string.MTK_EditPreferenceDialogFragment_Message));

                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (isRequired && s.length() == 0) {
                            phText.setError(getString(R.string.MTK_EditPreferenceDialogFragment_FillFields));
                        } else {
                            phText.setErrorEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            // Type ID 6 takes decimal numbers, limited to Precision digits when Precision is
            // present; every other type gets a 500-character counter.
            switch (taskItemTypeID) {
                case 6:
                    text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    List<InputFilter> filters = new ArrayList<>();

                    if (precision != null) {
                        filters.add(new DecimalDigitsInputFilter(precision.intValue()));
                    }

                    // setFilters replaces the field's filter list, so with no Precision the field
                    // has no input filters.
                    text.setFilters(filters.toArray(new InputFilter[filters.size()]));
                    break;

                default:
                    phText.setCounterEnabled(true);
                    phText.setCounterMaxLength(500);
                    break;
            }

            // Value is cast to String, so a text record must hold a string or null.
            text.setText((String) valueDef);

            text.setEnabled(!data.has("CanEditStruct", data) || (boolean) data.get("CanEditStruct", data));

        }

        // An empty title shows an error; the watcher is attached before setText so an empty stored
        // name is flagged at once.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    phTitle.setError(getString(R.string.MTK_EditPreferenceDialogFragment_FillFields));
                } else {
                    phTitle.setErrorEnabled(false);
                }
            }
        });

        // Task items read TaksItemName and groups read GroupName; the same keys are written back
        // in onDialogClosed, and a missing name fails on toString.
        title.setText(data.get(preference instanceof EditPreference ? "TaksItemName" : "GroupName", data).toString());
        title.setEnabled(!data.has("CanEditTitle", data) || (boolean) data.get("CanEditTitle", data));

        // The stored colour must be a string that Color.parseColor accepts, such as "#2196F3".
        taskItemColor = Color.parseColor(data.get(preference instanceof EditPreference ? "TaskItemColor" : "GroupColor", data).toString());

        color.setBackgroundColor(taskItemColor);
        // White gets a black icon so the icon stays visible; every other colour gets a white icon.
        color.setIconTint(ColorStateList.valueOf(taskItemColor == 0xffffffff ? 0xff000000 : 0xffffffff));

        // Opens a ColorSheet with a fixed palette of 19 colours, preselecting the current colour.
        color.setOnClickListener(OnSingleClickListener.wrap(view12 -> {
            int[] colors = new int[]{
                    Color.parseColor("#00BCD4"), Color.parseColor("#03A9F4"), Color.parseColor("#2196F3"),
                    Color.parseColor("#26A69A"), Color.parseColor("#4CAF50"), Color.parseColor("#8BC34A"),
                    Color.parseColor("#90A4AE"), Color.parseColor("#9E9E9E"), Color.parseColor("#9FA8DA"),
                    Color.parseColor("#B39DDB"), Color.parseColor("#BCAAA4"), Color.parseColor("#CDDC39"),
                    Color.parseColor("#CE93D8"), Color.parseColor("#E57373"), Color.parseColor("#F06292"),
                    Color.parseColor("#FF5722"), Color.parseColor("#FF9800"), Color.parseColor("#FFC107"),
                    Color.parseColor("#FFEB3B")
            };

            new ColorSheet()
                    .colorPicker(
                            colors,
                            taskItemColor == 0xffffffff ? 0xffffffff : taskItemColor,
                            true,
                            color -> {
                                // White, which is -1 as an int, is kept as is; the chosen value
                                // updates taskItemColor, which onDialogClosed saves.
                                this.color.setBackgroundColor(taskItemColor = color == 0xffffffff ? -1 : color);
                                this.color.setIconTint(ColorStateList.valueOf(color == 0xffffffff ? 0xff000000 : 0xffffffff));

                                return Unit.INSTANCE;
                            }
                    ).show(getParentFragmentManager());
        }));

        // The colour button follows CanEditTitle, the same flag that locks the title.
        color.setEnabled(!data.has("CanEditTitle", data) || (boolean) data.get("CanEditTitle", data));
    }

    /**
     * Syncs the file buttons and message with data; it uses the file buttons bound in the
     * FilePreference branch, so it may only run after that branch has set them.
     */
    public void manageDriveFileButtons() {
        viewFile.setVisibility(data.get("FileID", data) != null ? View.VISIBLE : View.GONE);

        // With a file present, only the button for its kind stays (photo or file), relabelled,
        // together with delete and the preference's file summary.
        if (data.get("Value", data) instanceof NativeObject) {
            NativeObject valueFile = (NativeObject) data.get("Value", data);

            if(valueFile.get("type", valueFile).toString().equals("photo")) {
                selectFile.setVisibility(View.GONE);
                makePhoto.setText(R.string.MTK_EditPreferenceDialogFragment_Photo);
            } else {
                makePhoto.setVisibility(View.GONE);
                selectFile.setText(R.string.MTK_EditPreferenceDialogFragment_File);
            }

            deleteFile.setVisibility(View.VISIBLE);

            fileMessage.setText(((EditPreference) getPreference()).getFileSummary(data));
        } else {
            // With no file and CanEditStruct false, every file control and the message are hidden;
            // otherwise both pickers are shown again with their default labels and the size-limit
            // message.
            if (data.has("CanEditStruct", data) && !(boolean) data.get("CanEditStruct", data)) {
                selectFile.setVisibility(View.GONE);
                makePhoto.setVisibility(View.GONE);
                deleteFile.setVisibility(View.GONE);

                fileMessage.setVisibility(View.GONE);
            } else {
                selectFile.setVisibility(View.VISIBLE);
                selectFile.setText(R.string.MTK_EditPreferenceDialogFragment_SelectFile);

                makePhoto.setVisibility(View.VISIBLE);
                makePhoto.setText(R.string.MTK_EditPreferenceDialogFragment_MakePhoto);

                deleteFile.setVisibility(View.GONE);

                fileMessage.setText(R.string.MTK_EditPreferenceDialogFragment_FileLimit);
            }
        }
    }

    /**
     * Stores the picked file as data's Value and pushes the change to the preference at once; a
     * null uri clears Value.
     */
    public void setFile(Uri uri) {
        if (uri != null) {
            TaskActivity taskActivity = (TaskActivity) requireContext();
            Document doc = taskActivity.getDocument();

            try {
                NativeObject rowFile = new NativeObject();

                rowFile.put("type", rowFile, "file");

                String filename = Utils.getFileName(taskActivity, uri);

                rowFile.put("name", rowFile, filename);

                try (InputStream ins = taskActivity.getContentResolver().openInputStream(uri)) {

                    // The copy is named after the preference key in the document's folder:
                    // document 42, key "item7" and file "report.pdf" give documents/42/item7.pdf.
                    File file = Storage.getDataStorageFile("documents/" + doc.getDocumentID() + "/" + getPreference().getKey() + "." + FilenameUtils.getExtension(filename));

                    FileUtils.copyInputStreamToFile(ins, file);
                    // The size is taken from the copied file.
                    rowFile.put("size", rowFile, file.length());
                    PhotoUtils.saveFileToDocumentStorage(doc.getDocumentID(), file);
                }

                // A new local file replaces any drive link, so FileID is cleared and the view
                // button hides.
                data.put("Value", data, rowFile);
                data.put("FileID", data, null);
            } catch (Exception e) {
                // If the copy fails, the error is logged and Value keeps its old content, but the
                // buttons are refreshed and the change listener still runs.
                Exceptions.log(e);
            }
        } else {
            data.put("Value", data, null);
        }

        manageDriveFileButtons();

        EditPreference editPreference = (EditPreference) getPreference();
        if (editPreference.callChangeListener(data)) {
            editPreference.setValue(data);
        }
    }

    /**
     * Wraps one list entry's NativeObject so it can be renamed in place and renumbered on save;
     * toString supplies the text shown in the list and in the edit field.
     */
    static class TaskListItem {
        private NativeObject data;

        private TaskListItem(NativeObject data) {
            this.data = data;
        }

        public static TaskListItem create(String name) {
            NativeObject data = new NativeObject();

            data.put("ListItemID", data, null);
            data.put("ListItemName", data, name);

            return new TaskListItem(data);
        }

        public void edit(String name) {
            data.put("ListItemName", data, name);
        }

        /**
         * Writes the sort order into the wrapped object itself and returns that same object, not a
         * copy.
         */
        public NativeObject get(int listItemSortOrder) {
            data.put("ListItemSortOrder", data, listItemSortOrder);
            return data;
        }

        @Override
        public String toString() {
            return data.get("ListItemName", data).toString();
        }
    }
}
