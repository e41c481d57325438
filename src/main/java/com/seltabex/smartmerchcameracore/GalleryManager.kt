/*
 * Stores photos and their JSON metadata in one folder under the app's external files directory,
 * built from pathToSave, project and guid. An id exists only if it has an "<id>.json" file, and
 * its image is the jpg whose name starts with "<id>_". The EXIF orientation of the lowest-id photo
 * is cached and recomputed whenever pathToSave, project, scene or guid is set, and after every
 * save or removal. Every method finds the folder through createPathForSave, which creates it if it
 * is missing.
 */
package com.seltabex.smartmerchcameracore

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

class GalleryManager(private val context: Context) {

    private val logTag = "SmCamera [GM]"
    private val errorDialog = ErrorAlert(context)

    /**
     * Has no initializer; it is set in init, and after that every setter and every save or removal
     * keeps it in step with the folder.
     */
    private var firstImageOrientation: Int
    var pathToSave: File = getDir()
        set(value) {
            field = value
            firstImageOrientation = getFirstOrientation()
        }
    var project = "project"
        set(value) {
            field = value
            firstImageOrientation = getFirstOrientation()
        }
    var scene = "project"
        set(value) {
            field = value
            firstImageOrientation = getFirstOrientation()
        }
    var guid = ("new")
        set(value) {
            field = value
            firstImageOrientation = getFirstOrientation()
        }

    init {
        firstImageOrientation = getFirstOrientation()
    }

    private fun getDir(): File {
        val folder = context.getExternalFilesDir("")
        return File(folder, "smartcamera")
    }

    fun getFirstImageOrientation(): Int {
        // Returns 0 whenever the folder has no entries, whatever is cached.
        return if (isFileDirEmpty()) 0 else firstImageOrientation
    }

    fun getIds(): IntArray {
        var result = intArrayOf()
        // The id is the part of the name before the first dot, e.g. "12.json" gives 12; a prefix
        // that is not an integer throws.
        createPathForSave()?.listFiles { f -> f.name.endsWith(".json") }?.forEach {
            val fName = it.name
            result += fName.split(".")[0].toInt()
        }
        return result.sorted().toIntArray()
    }

    private fun getFirstOrientation(): Int {
        if (getIds().isEmpty()) return 0
        val fileNameById = getFileNameById(getIds().first())
        val exif = ExifInterface(fileNameById)
        // A photo without an orientation tag counts as 0.
        return exif.getAttribute(ExifInterface.TAG_ORIENTATION)?.toInt() ?: 0
    }

    fun getFileNameById(id: Int): String {
        // The underscore stops id 1 from matching "12_…" files; if several jpgs match, the first
        // one listed is used.
        val path = createPathForSave()?.listFiles { f -> f.name.endsWith(".jpg") and f.name.startsWith("${id}_") }
        return if (!path.isNullOrEmpty()) path.first().absolutePath else ""
    }

    /**
     * Returns the highest JSON id, or 0 when there are none.
     */
    fun lastId(): Int {
        var result = 0
        createPathForSave()?.listFiles { f -> f.name.endsWith(".json") }?.forEach {
            val currId = it.name.split(".")[0].toInt()
            if (currId > result) {
                result = currId
            }
        }
        return result
    }

    private fun getFileName(meta: PhotoMetadata): String {
        val PhotoId = meta.id
        val pitch = meta.pitch.roundToInt()
        val roll = meta.roll.roundToInt()
        val rotation = meta.exifOrientation
        val orientation = meta.orientation
        // E.g. id 3, pitch 12.6, roll -4.2, EXIF 6 and orientation 1 give
        // "3_13_-4_6_1_<time>.jpg".
        return "${PhotoId}_${pitch}_${roll}_${rotation}_${orientation}_${meta.time}.jpg"
    }

    private fun saveJson(meta: PhotoMetadata) {
        val fullPath = createPathForSave()
        if (fullPath != null) {
            val fileName = getJsonFileName(fullPath, meta)
            val file = File(fileName)
            val data = meta.toJson().toByteArray(Charsets.UTF_8)
            try {
                // Write failures are only logged, and without the JSON file the image is not
                // listed by getIds.
                FileOutputStream(file).use { fOut -> fOut.write(data) }
            } catch (e: Exception) {
                Log.d(logTag, "File $fileName not saved: ${e.message}")
            }
        }
    }

    private fun getJsonFileName(fullPath: File, meta: PhotoMetadata): String {
        return "${fullPath.path}${File.separator}${meta.id}.json"
    }

    private fun getImageFileName(fullPath: File, meta: PhotoMetadata): String {
        return "${fullPath.path}${File.separator}${getFileName(meta)}"
    }

    fun saveImage(data: ByteArray, meta: PhotoMetadata): String {
        // Clears any earlier files for the same id so that re-saving an id replaces its image.
        removeFileById(meta.id)
        val fullPath = createPathForSave()
        if (fullPath != null) {
            val stat = StatFs(fullPath.path)
            // API 18 and later use the long getters; older versions multiply the int block size by
            // the block count as a long.
            val bytesAvailable: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                stat.blockSizeLong * stat.availableBlocksLong
            } else {
                stat.blockSize * stat.availableBlocks.toLong()
            }
            // When free space is smaller than the image, the user sees a dialog, nothing is
            // written and "" is returned.
            if (bytesAvailable < data.size) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.smSpaceErrorTitle)
                    .setMessage(R.string.smSpaceErrorMessage)
                    .setPositiveButton(R.string.smYes) { dialog, which -> }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
                return ""
            }
            // Checked before writing, so the first photo in the folder sets the cached
            // orientation. It is recomputed once the JSON is written.
            if (isFileDirEmpty()) {
                firstImageOrientation = meta.exifOrientation
            }
            val fileName = getImageFileName(fullPath, meta)
            val file = File(fileName)
            try {
                FileOutputStream(file).use { fOut -> fOut.write(data) }
            } catch (e: Exception) {
                Log.d(logTag, "File $fileName not saved: ${e.message}")
                return ""
            }

            // The orientation tag is written into the saved jpg after the bytes are on disk.
            val ei = ExifInterface(file.absolutePath)
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, meta.exifOrientation.toString())
            ei.saveAttributes()
            // The JSON is written last, so the id is listed only once its image and EXIF data
            // exist.
            saveJson(meta)
            firstImageOrientation = getFirstOrientation()
            return file.absolutePath
        }
        return ""
    }

    private fun isFileDirEmpty(): Boolean {
        val path = createPathForSave()
        // Any entry counts, including files that are not photos, and a listing that fails counts
        // as empty.
        return path?.list().isNullOrEmpty()
    }

    private fun createPathForSave(): File? {
        val fullPath = File("${pathToSave.path}${File.separator}$project${File.separator}$guid${File.separator}images${File.separator}")
        // Returns null only when the folder is missing and cannot be created; callers then do
        // nothing.
        return if (!fullPath.exists() && !fullPath.mkdirs()) {
            Log.d(logTag, "Can't create directory to save image.")
            Log.d(logTag, "Directory: ${fullPath.absolutePath}")
            null
        } else fullPath
    }

    fun removeFileById(id: Int) {
        val path = createPathForSave()
        if (path != null) {
            // Matches both "<id>_…jpg" and "<id>.json", so id 1 leaves files of id 12 untouched.
            path.listFiles { f -> f.name.startsWith("${id}_") or f.name.startsWith("$id.")}?.forEach {
                if (!it.delete()) {
                    Log.d(logTag, "File ${it.name} can't be deleted")
                }
            }
            firstImageOrientation = if (isFileDirEmpty()) 0 else getFirstOrientation()
        }
    }

    fun removeFiles() {
        val path = createPathForSave()
        if (path != null) {
            // Deletes the whole images folder for the current project and guid; the next
            // createPathForSave call creates it again, empty.
            path.deleteRecursively()
            firstImageOrientation = 0
        }
    }
}
