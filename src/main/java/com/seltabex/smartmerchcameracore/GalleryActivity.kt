/*
 * A screen that browses the images a GalleryManager knows of, with a RecyclerView strip of items
 * and a large ImageView for the selected one. onCreate copies the path, project, scene and guid
 * extras into the manager and starts on lastId(). Adapter clicks, focus changes and rotations all
 * go through setImage. setImage decodes, scales and rotates a bitmap and caches it by id. The
 * screen ends with RESULT_CANCELED from Back or when trashing leaves nothing. Recapture ends it
 * with RESULT_OK and the current id.
 */
package com.seltabex.smartmerchcameracore

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class GalleryActivity : AppCompatActivity() {
    private lateinit var imageAdapter: GalleryListAdapter
    private lateinit var mImageView: ImageView
    private lateinit var mImageListView: RecyclerView
    private lateinit var galleryManager: GalleryManager
    /**
     * The id shown in the large view; setImage is skipped while it is 0 or less.
     */
    private var currentId: Int = 0
    /**
     * Bitmaps are kept already scaled and rotated, keyed by image id, so showing one again skips
     * decoding.
     */
    private val bitmapMap = mutableMapOf<Int, Bitmap>()
    private val logTag = "SmCamera [Gallery]"

    companion object {
        init {
            // Runs once, when the class is first loaded.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sm_activity_gallery)

        galleryManager = GalleryManager(this)

        // Each extra is applied only if present; otherwise the manager keeps its own value.
        if (intent.hasExtra(PATH_TO_SAVE_EXTRA_NAME)) {
            val path = intent.getStringExtra(PATH_TO_SAVE_EXTRA_NAME)!!
            galleryManager.pathToSave = File(path)
        }

        if (intent.hasExtra(PROJECT_EXTRA_NAME)) {
            val project = intent.getStringExtra(PROJECT_EXTRA_NAME)!!
            galleryManager.project = project
        }
        if (intent.hasExtra(SCENE_EXTRA_NAME)) {
            val scene = intent.getStringExtra(SCENE_EXTRA_NAME)!!
            galleryManager.scene = scene
        }

        if (intent.hasExtra(GUID_EXTRA_NAME)) {
            val guid = intent.getStringExtra(GUID_EXTRA_NAME)!!
            galleryManager.guid = guid
        }

        currentId = galleryManager.lastId()

        imageAdapter = GalleryListAdapter(this, galleryManager)
        imageAdapter.clickListener = object : GalleryListAdapter.ItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                    currentId = imageAdapter.getItem(position)
                    if (currentId > 0) {
                        setImage(currentId)
                    }
            }
        }

        // No image is drawn here, since setImage sizes the bitmap from the view's width and
        // height, which are still unset before layout; onWindowFocusChanged draws it instead.
        initUI(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reloads the layout so the orientation-specific version is used, then fetches the new
        // views again and redraws the current image.
        setContentView(R.layout.sm_activity_gallery)
        initUI(true)
    }

    private fun initUI(hasImage: Boolean) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // In portrait the thumbnails run horizontally, in landscape vertically.
        val llm = LinearLayoutManager(this, if (isPortrait) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)

        mImageView = findViewById(R.id.imageView)
        mImageListView = findViewById(R.id.imageListView)
        mImageListView.layoutManager = llm
        mImageListView.adapter = imageAdapter

        if (hasImage) {
            if (currentId > 0) {
                setImage(currentId)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if(hasFocus) {
            if (currentId > 0) {
                setImage(currentId)
            }
        }
    }

    fun onBackClick(view: View) {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    fun onTrashClick(view: View) {
        // removeItem returns the id to show next, or 0 when none is left. currentId is reassigned
        // only after both removals have used the old id.
        val newCurrentId = imageAdapter.removeItem(currentId)
        galleryManager.removeFileById(currentId)
        currentId = newCurrentId
        if (newCurrentId == 0) {
            onBackClick(view)
        }
        else {
            setImage(newCurrentId)
        }
   }

    /**
     * A bitmap that is already cached is reused as is, even if the view has since changed size.
     */
    private fun setImage(id: Int) {
        if(bitmapMap.containsKey(id)) {
            mImageView.setImageBitmap(bitmapMap[id])
        }
        else {
            val filename = galleryManager.getFileNameById(id)
            if (filename.isNotEmpty()) {
                // Read the image into memory
                val bmp = BitmapFactory.decodeFile(filename, SmartMerchCameraActivity.optionsImage)

                // What kind of size do we need
                val isRotated = (galleryManager.getFirstImageOrientation() == ExifInterface.ORIENTATION_ROTATE_90
                        || galleryManager.getFirstImageOrientation() == ExifInterface.ORIENTATION_ROTATE_270)

                // For EXIF orientations of 90 or 270 degrees, the view's width and height are
                // swapped, since the bitmap is rotated after scaling.
                var maxSize = if (isRotated) {
                    mImageView.height
                } else {
                    mImageView.width
                }

                var maxdp = if (isRotated) {
                    mImageView.width
                } else {
                    mImageView.height
                }

                // Get the image's aspect ratio
                val bpr = if (bmp.width > bmp.height) bmp.width.toFloat()*1.0f/bmp.height else bmp.height.toFloat()*1.0f/bmp.width

                // Now choose the size
                if (bmp.width > bmp.height) {
                    maxdp = if (isRotated) {
                        (mImageView.height / bpr).toInt()
                    } else {
                        (mImageView.width / bpr).toInt()
                    }
                } else {
                    maxSize = if (isRotated) {
                        (mImageView.width / bpr).toInt()
                    } else {
                        (mImageView.height / bpr).toInt()
                    }
                }

                // createScaledBitmap rejects a width or height of zero or less, as with a view not
                // yet laid out. The error is only logged and nothing is cached, so a later call
                // tries again.
                try {
                    val cBit = Bitmap.createScaledBitmap(bmp, maxSize, maxdp, false)
                    // Every id is rotated by the first image's EXIF orientation, not its own.
                    val rotBit = cBit.rotate(exifOrientationToDegrees(galleryManager.getFirstImageOrientation()))
                    bitmapMap[id] = rotBit
                    mImageView.setImageBitmap(rotBit)
                } catch (e: IllegalArgumentException) {
                    Log.e(logTag,"Can't properly read image: " + id + ", filename: " + filename + ", bt: " + Log.getStackTraceString(e))
                }
            }
        }
    }

    fun onRecaptureClick(view: View) {
        val intent = Intent()
        // The caller receives this id as the image to capture again.
        intent.putExtra(RECAPTURE_ID_EXTRA_NAME,currentId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
