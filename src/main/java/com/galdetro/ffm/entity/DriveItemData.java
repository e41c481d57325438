/*
 * Describes one file from the DriveFiles table, optionally joined to the mobile document a visit
 * recorded against it, and turns it into an intent that opens it. The getCursor overloads select
 * rows by key, id, group or visit. fromCursor and fromJson build instances from a row or a script
 * object. isValid checks the local copy in data storage against the stored MD5 checksum, and
 * getIntent picks a viewer by extension. Through the Map methods an instance exposes only
 * fileGroup, under the key FileGroup.
 */
package com.galdetro.ffm.entity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.galdetro.ffm.BrowserActivity;
import com.galdetro.ffm.GalleryActivity;
import com.galdetro.ffm.common.PhotoUtils;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.NativeObject;

public class DriveItemData extends DocumentData implements Map
{
  public int fileID;
  public String fileKey;
  public String fileExt;
  public String fileLink;
  public String fileGroup;
  public String fileDescription;
  public long fileSize;
  public long fileDate;
  public String fileChecksum;
  public int fileType;
  public String header;
  /**
   * Relative storage folder checked by isValid; fromJson replaces it, while the static getIntent
   * always builds paths under drive.
   */
  public String filePath = "drive";
  public Bitmap preview;

  public DriveItemData()
  {
    // Document type is 0 until fromCursor reads PocketDocumentTypeID from a joined row.
    super(0);
  }

  public static Cursor getCursor(String fileKey)
  {
    return Database.query("SELECT t.* FROM DriveFiles t WHERE FileKey = ?", fileKey);
  }

  public static Cursor getCursor(int fileId, int fileType)
  {
    return Database.query("SELECT t.* FROM DriveFiles t WHERE FileID = ? AND FileType = ?", fileId, fileType);
  }

  public static Cursor getCursor(String fileGroup, int fileGroupMode)
  {
    // Matches rows whose DocumentID equals fileGroup, plus the row whose FileID equals
    // fileGroupMode with FileType 0; for example fileGroupMode 7 also returns file 7 of type 0.
    return Database.query("SELECT t.* FROM DriveFiles t WHERE DocumentID = ? OR (FileID = ? AND FileType = ?)", fileGroup, fileGroupMode, 0);
  }

  public static Cursor getCursor(String fileGroup, String fileGroupHeader)
  {
    return Database.query("SELECT t.* FROM DriveFiles t WHERE DocumentID = ? AND TaskItemID = ?", fileGroup, fileGroupHeader);
  }

  public static Cursor getCursor(int employeeId, int documentTypeId, int customerId, String instanceId, int cardId, boolean tasksOnly)
  {
    // The first SELECT returns files that already have a MobileDocuments row for this visit and
    // card, taking Metadata from the Metadata table when the document has none. Unless tasksOnly,
    // the UNION adds files linked to the customer, card and employee through DriveFileRelations
    // that have no such document, with Status 0 and null document columns. ?5 appears only in that
    // branch, which is why employeeId joins the argument array only then.
    return Database.query("SELECT t.*, ld.Status, ld.MobileID, ld.TheDate, IFNULL(ld.Metadata, md.Data) AS Metadata, ld.PocketDocumentTypeID, ld.CardID " +
            "FROM DriveFiles t INNER JOIN MobileDocuments ld ON ld.TaskID = t.FileID AND ld.PocketDocumentTypeID = ?1 AND ld.CustomerID = ?2 AND ld.VisitID = ?3 AND ld.CardID = ?4 " +
            "LEFT JOIN Metadata md ON md.Target = ld.MobileID " +
            (tasksOnly ? "" : "UNION SELECT t.*, 0 as Status, null as MobileID, null as TheDate, null as Metadata, ?1 AS PocketDocumentTypeID, tr.CardID FROM DriveFiles t " +
                    "INNER JOIN DriveFileRelations tr ON tr.CustomerID = ?2 AND tr.CardID = ?4 AND tr.EmployeeID = ?5 AND tr.FileID = t.FileID AND tr.FileType = t.FileType " +
                    "LEFT JOIN MobileDocuments ld ON ld.TaskID = t.FileID AND ld.PocketDocumentTypeID = ?1 AND ld.CustomerID = ?2 AND ld.VisitID = ?3 AND ld.CardID = ?4 WHERE ld.TaskID IS NULL"),
            tasksOnly ? new Object[] { documentTypeId, customerId, instanceId, cardId } :
            new Object[] { documentTypeId, customerId, instanceId, cardId, employeeId });
  }

  public boolean isValid()
  {
    return isValid(fileKey, fileExt, fileChecksum, filePath);
  }

  public static boolean isValid(String fileKey, String fileExt, String checkSum, String path)
  {
    // A file without a key has nothing to check locally and counts as valid.
    if (fileKey == null)
      return true;

    try
    {
      File file = Storage.getDataStorageFile(path, fileKey + "." + fileExt);
      // A missing file falls through to false; with a null checksum the file's presence alone is
      // enough.
      if (file.exists())
      {
        if (checkSum == null)
          return true;

        String hash;
        // The hash is cached beside the file: for key abc and extension pdf it is read from
        // abc.pdf.md5, or computed from abc.pdf and written there so later calls skip hashing. The
        // comparison ignores case, so upper-case and lower-case hex digests match.
        File hashFile = Storage.getDataStorageFile(path, fileKey + "." + fileExt + ".md5");
        if (hashFile.exists())
        {
          // Чтение сохраненной контрольной суммы:
          hash = FileUtils.readFileToString(hashFile, Charset.defaultCharset());
        }
        else
        {
          // Вычисление контрольной суммы файла:
          hash = Utils.getMD5(file);
          // Запись значения контрольной суммы в файл:
          FileUtils.writeStringToFile(hashFile, hash, Charset.defaultCharset());
        }

        return checkSum.compareToIgnoreCase(hash) == 0;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return false;
  }

  public static boolean isValid(String fileKey, String fileExt, String checkSum)
  {
    return isValid(fileKey, fileExt, checkSum, "drive");
  }

  public Intent getIntent(Context context)
  {
    return getIntent(context, fileID, fileKey, fileExt, fileLink, fileDescription);
  }

  public static Intent getIntent(Context context, int fileId, String fileKey, String fileExt, String fileLink, String fileDescription)
  {
    // fileExt is compared with equals, so it must not be null. site and gallery items open in the
    // app's own activities with id, key, path and name as extras. Any other extension is shared
    // through the FileProvider authority with read permission granted to the viewing app.
    if (fileExt.equals("site"))
    {
      return new Intent(context, BrowserActivity.class)
              .putExtra("id", fileId)
              .putExtra("instance", fileKey)
              .putExtra("file", "drive/" + fileKey + "." + fileExt)
              .putExtra("link", fileLink)
              .putExtra("name", fileDescription);
    }
    else if (fileExt.equals("gallery"))
    {
      return new Intent(context, GalleryActivity.class)
              .putExtra("id", fileId)
              .putExtra("instance", fileKey)
              .putExtra("file", "drive/" + fileKey + "." + fileExt)
              .putExtra("name", fileDescription);
    }
    else
    {
      Uri uri = FileProvider.getUriForFile(context, "com.galdetro.ffm.provider", Storage.getDataStorageFile("drive/" + fileKey + "." + fileExt));
      return new Intent(Intent.ACTION_VIEW).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }

  public static DriveItemData fromJson(NativeObject data, String path)
  {
    // Without a usable FileKey the method returns null instead of an object, so callers must check
    // the result. FileID, FileSize and FileType are cast to Number because a script value can be
    // any Number subtype; intValue and longValue convert it.
    if (!data.has("FileKey", data) || data.get("FileKey", data) == null)
    {
      // Неизвестный файл
      return null;
    }

    DriveItemData f = new DriveItemData();
    f.fileID = ((Number)data.get("FileID", data)).intValue();
    f.fileKey = (String)data.get("FileKey", data);
    f.fileExt = (String)data.get("FileExt", data);
    f.fileSize = ((Number)data.get("FileSize", data)).longValue();
    f.fileChecksum = (String)data.get("FileChecksum", data);
    f.fileType = ((Number)data.get("FileType", data)).intValue();
    f.filePath = path;

    if (data.has("FileLink", data))
    {
      f.fileLink = (String)data.get("FileLink", data);
    }

    return f;
  }

  public static DriveItemData fromCursor(Cursor cursor)
  {
    DriveItemData file = new DriveItemData();

    // Дополнительные поля в случае установки связи ID задачи - ID документа
    if (cursor.getColumnIndex("PocketDocumentTypeID") != -1)
    {
      // A null MobileID marks a row from the UNION branch with no document, which leaves date,
      // state, documentId and metadata at their defaults. documentType, cardId and itemId are
      // still filled, and itemId mirrors FileID.
      if (!cursor.isNull(cursor.getColumnIndex("MobileID")))
      {
        file.date = cursor.getInt(cursor.getColumnIndex("TheDate"));
        file.state = cursor.getInt(cursor.getColumnIndex("Status"));
        file.documentId = UUID.fromString(cursor.getString(cursor.getColumnIndex("MobileID")));
        file.metadata = cursor.getString(cursor.getColumnIndex("Metadata"));
      }
      file.documentType = cursor.getInt(cursor.getColumnIndex("PocketDocumentTypeID"));
      file.cardId = cursor.getInt(cursor.getColumnIndex("CardID"));
      file.itemId = cursor.getInt(cursor.getColumnIndex("FileID"));
    }

    file.fileID = cursor.getInt(cursor.getColumnIndex("FileID"));
    // FileType is optional so rows from queries without that column still load, with a default of
    // 0.
    file.fileType = cursor.getColumnIndex("FileType") != -1 ? cursor.getInt(cursor.getColumnIndex("FileType")) : 0;
    file.fileKey = cursor.getString(cursor.getColumnIndex("FileKey"));
    file.fileExt = cursor.getString(cursor.getColumnIndex("FileExt"));
    file.fileDescription = cursor.getString(cursor.getColumnIndex("FileDescription"));
    file.fileGroup = cursor.getString(cursor.getColumnIndex("FileGroup"));
    file.fileSize = cursor.getLong(cursor.getColumnIndex("FileSize"));
    file.fileDate = cursor.getLong(cursor.getColumnIndex("FileDate"));
    file.fileChecksum = cursor.getString(cursor.getColumnIndex("FileChecksum"));
    if (cursor.getColumnIndex("FileLink") != -1)
    {
      file.fileLink = cursor.getString(cursor.getColumnIndex("FileLink"));
    }

    // The preview is decoded from scenario/<key>.jpg through PhotoUtils with 300 as its size
    // argument when that file exists; otherwise preview stays null.
    File previewFile = Storage.getDataStorageFile("scenario/" + file.fileKey + ".jpg");
    if (previewFile.exists())
    {
      file.preview = PhotoUtils.bitmapFromFile(previewFile, 300);
    }

    return file;
  }

  @Override
  public void clear()
  {

  }

  @Override
  public boolean containsKey(Object o)
  {
    // containsKey is true only for the string FileGroup, and get ignores its key and returns
    // fileGroup, so lookups through this Map see that one value.
    return o.equals("FileGroup");
  }

  @Override
  public boolean containsValue(Object o)
  {
    return false;
  }

  @Override
  public Set<Entry> entrySet()
  {
    return null;
  }

  @Override
  public Object get(Object o)
  {
    return fileGroup;
  }

  @Override
  public boolean isEmpty()
  {
    return false;
  }

  @Override
  public Set keySet()
  {
    return null;
  }

  @Override
  public Object put(Object o, Object o2)
  {
    return null;
  }

  @Override
  public void putAll(Map map)
  {

  }

  @Override
  public Object remove(Object o)
  {
    return null;
  }

  /**
   * size reports 0 and isEmpty false, entrySet, keySet and values return null, and put, putAll,
   * remove and clear leave the fields unchanged.
   */
  @Override
  public int size()
  {
    return 0;
  }

  @Override
  public Collection values()
  {
    return null;
  }
}
