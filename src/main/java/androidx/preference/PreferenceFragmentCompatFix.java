/*
 * A fragment that hosts preference screens, opens at most one preference dialog at a time under a
 * single fixed tag, and routes activity results back to preferences. The dialog class is picked
 * from the preference's concrete type, and getDialog finds the open one by that tag, so
 * onDisplayPreferenceDialog, closeDialog and the result handler all share it. Results name their
 * target preference through an "ItemID" or "ItemId" extra, and photo, multi-photo and file results
 * can also update an open EditPreferenceDialogFragment. Binding and unbinding are forwarded to
 * static hooks on the scriptable Preference class.
 */
package androidx.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.NativeArray;

public class PreferenceFragmentCompatFix extends PreferenceFragmentCompat {

    /**
     * The fragment tag of the dialog displayed for a preference.
     */
    private static final String DIALOG_FRAGMENT_TAG =
            "android.support.v7.preference.PreferenceFragment.DIALOG";

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // Removing the item animator makes changed rows redraw in place instead of running change
        // animations when preferences call notifyChanged.
        getListView().setItemAnimator(null);
        return v;
    }

    public void onDisplayPreferenceDialog(Preference preference) {
        // While a dialog is open under the tag, further requests are ignored, so a second tap
        // cannot stack another dialog.
        if (getDialog() != null)
            return;

        DialogFragment f = null;
        // The first matching branch wins, so a preference that is an instance of several listed
        // types gets the earliest dialog; keep narrower types above the types they extend.
        if (preference instanceof EditPreference || preference instanceof EditPreferenceCategory) {
            f = EditPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListPreferenceFix) {
            f = MultiSelectListPreferenceDialogFragmentFix.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListStatePreference) {
            f = MultiSelectListStatePreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof EditTextPreferenceFix) {
            f = EditTextPreferenceDialogFragmentCompatFix.newInstance(preference.getKey());
            ((EditTextPreferenceFix)preference).initEditText((EditTextPreferenceDialogFragmentCompatFix)f);
        } else if (preference instanceof EditTextPreference) {
            f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ListPreferenceFix) {
            f = ListPreferenceDialogFragmentCompatFix.newInstance(preference.getKey());
        } else if (preference instanceof ListStatePreference) {
            f = ListStatePreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ListPreference) {
            f = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof DateRangePreference) {
            f = DateRangePreferenceDialogFragment.newInstance((DateRangePreference)preference);
        } else if (preference instanceof DateTimePreference) {
            // Mode 1 opens a date dialog, 2 a time dialog, 3 a combined date-time dialog; any
            // other mode leaves f null and nothing opens.
            int mode = ((DateTimePreference)preference).getMode();
            if (mode == 2)
                f = TimePreferenceDialogFragment.newInstance(preference.getKey());
            else if (mode == 1)
                f = DatePreferenceDialogFragment.newInstance(preference.getKey());
            else if (mode == 3)
                f = DateTimePreferenceDialogFragment.newInstance(preference.getKey());
        }

        // Unmatched preference types leave f null, so no dialog appears.
        if (f != null) {
            // The target fragment lets the dialog reach back to this fragment and find its
            // preference by the key passed to newInstance.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }
    public void closeDialog() {
        if (getDialog() != null)
            getDialog().dismiss();
    }
    /**
     * The cast is unchecked, so a mismatch surfaces as a ClassCastException where the result is
     * assigned; null when no dialog is open.
     */
    public <T extends DialogFragment> T getDialog() {
        return (T) getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
    }

    @Override
    protected void onBindPreferences() {
        com.galdetro.ffm.scriptable.Preference.onBindPreferences();
    }
    @Override
    protected void onUnbindPreferences() {
        com.galdetro.ffm.scriptable.Preference.onUnbindPreferences();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CustomPreference.RequestCode.PHOTO.value && resultCode == Activity.RESULT_OK) {
            Preference pref = getPreferenceScreen().findPreference(data.getStringExtra("ItemID"));
            if(pref instanceof PhotoPreference) {
                PhotoPreference photo = (PhotoPreference)pref;
                photo.setImage(data.getStringExtra("Thumbnail"), data.getStringExtra("Comment"),
                        data.getLongExtra("Date", Utils.getUnixTime()));
            } else if(pref instanceof EditPreference) {
                EditPreference extra = (EditPreference)pref;
                extra.setImage(data.getStringExtra("Thumbnail"), data.getStringExtra("Comment"),
                        data.getLongExtra("Date", Utils.getUnixTime()), data.getLongExtra("Size", 0L));
                // After the image is stored, the open edit dialog, if any, refreshes its drive
                // file buttons.
                EditPreferenceDialogFragment f = getDialog();
                if (f != null)
                    f.manageDriveFileButtons();
            }
        } else if(requestCode == CustomPreference.RequestCode.ZXING.value && resultCode == Activity.RESULT_OK) {
            ZXingPreference zxing = (ZXingPreference) getPreferenceScreen().findPreference(data.getStringExtra("ItemID"));
            if(zxing != null) {
                zxing.setCode(data.getStringExtra("Thumbnail"), data.getStringExtra("Comment"),
                        data.getLongExtra("Date", Utils.getUnixTime()), data.getStringExtra("Barcode"),
                        data.getStringExtra("Error"));
            }
        } else if(requestCode == CustomPreference.RequestCode.SIGNATURE.value && resultCode == Activity.RESULT_OK) {
            SignaturePreference signature = (SignaturePreference) getPreferenceScreen().findPreference(data.getStringExtra("ItemID"));
            if(signature != null) {
                signature.setSignature(data.getStringExtra("Thumbnail"));
            }
        } else if(requestCode == CustomPreference.RequestCode.RECOGNITION.value && resultCode == Activity.RESULT_OK) {
            // The GUID is built in RecognitionPreference.onClick as documentId + "_" + key, so
            // index 0 is the document and index 1 the preference key; for example "D7_shelf" gives
            // document D7 and preference shelf.
            String guidExtra = data.getStringExtra("GUID");
            String[] guid = guidExtra.split("_");
            RecognitionPreference recognition = (RecognitionPreference) getPreferenceScreen().findPreference(guid[1]);
            // With a positive COUNT the images folder is parsed; on success the temporary folder
            // is deleted, the zip is moved into document storage and the result stored, and a
            // COUNT of zero clears the stored result.
            if(data.getIntExtra("COUNT", 0) > 0) {
                File recognitionFolder = new File(Storage.getRootFolder(), "SmartMerch/" + guidExtra);
                File recognitionFile = Storage.getDataStorageFile("documents/" + guid[0] + "/" + guid[1] + ".zip");
                Pair<String, NativeArray> result = PhotoUtils.parseRecognition((BaseActivity) getContext(), new File(recognitionFolder, "/images/"), recognitionFile);
                // A null parse result leaves both the folder and the preference as they were.
                if (result != null) {
                    FileUtils.deleteQuietly(recognitionFolder);
                    PhotoUtils.saveFileToDocumentStorage(guid[0], recognitionFile);
                    recognition.setRecognition(result.first, result.second);
                }
            } else
                recognition.setRecognition(null, null);
        } else if(requestCode == CustomPreference.RequestCode.FILE.value) {
            if(data == null) {
                EditPreferenceDialogFragment f = getDialog();
                if (f != null)
                    f.setFile(null);
            } else if(data.hasExtra("ItemID")) {
                FilePreference file = (FilePreference) getPreferenceScreen().findPreference(data.getStringExtra("ItemID"));
                if(file != null) {
                    file.onResult();
                }
            } else {
                EditPreferenceDialogFragment f = getDialog();
                if (f != null)
                    f.setFile(data.getData());
            }
        } else if (requestCode == CustomPreference.RequestCode.STANDARDRECOGNITION.value && resultCode == Activity.RESULT_OK) {
            // This and the following branches read the key as "ItemId", unlike the "ItemID" used
            // above, so senders must match each spelling.
            Preference pref = getPreferenceScreen().findPreference(data.getStringExtra("ItemId"));
            if(pref instanceof StandardRecognitionPreference) {
                StandardRecognitionPreference photo = (StandardRecognitionPreference)pref;
                photo.onResult(data.getStringExtra("DocumentId"), data.getIntExtra("Count", 0),
                        data.getStringExtra("Metadata"));
            }
        } else if (requestCode == CustomPreference.RequestCode.MULTIPHOTO.value && resultCode == Activity.RESULT_OK) {
            Preference pref = getPreferenceScreen().findPreference(data.getStringExtra("ItemId"));
            if(pref instanceof PhotoListPreference) {
                PhotoListPreference photo = (PhotoListPreference)pref;
                photo.onResult(data.getStringExtra("DocumentId"), data.getIntExtra("Count", 0),
                        data.getStringExtra("Thumbnail"), data.getStringExtra("Metadata"));
            } else if(pref instanceof EditPreference) {
                EditPreference extra = (EditPreference)pref;
                extra.onResult(data.getStringExtra("DocumentId"), data.getIntExtra("Count", 0),
                        data.getStringExtra("Thumbnail"), data.getStringExtra("Metadata"));
                EditPreferenceDialogFragment f = getDialog();
                if (f != null)
                    f.manageDriveFileButtons();
            }
        } else if(requestCode == CustomPreference.RequestCode.LINK.value && resultCode == Activity.RESULT_OK) {
            LinkUrlPreference link = (LinkUrlPreference) getPreferenceScreen().findPreference(data.getStringExtra("ItemId"));
            // A null Result extra clears the link preference; otherwise its checked state takes
            // the Boolean.
            Boolean result = (Boolean) data.getSerializableExtra("Result");
            if (result != null)
                link.setChecked(result);
            else
                link.clear();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
