/*
 * Shows the saved photos as a RecyclerView list. Ids are read from GalleryManager once, at
 * construction, and every photo is then decoded, scaled and rotated into a map keyed by id, so
 * binding only looks up the bitmap for the id at each position. One current id is drawn with a
 * distinct background. Tapping a row or removing an item moves that selection and rebinds all
 * rows. Removal changes only the in-memory list and bitmaps and never touches files.
 */
package com.seltabex.smartmerchcameracore

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GalleryListAdapter(private val context: Context, private val galleryManager: GalleryManager) :
    RecyclerView.Adapter<GalleryListAdapter.ViewHolder>() {
    private var ids = galleryManager.getIds().toMutableList()
    private var bitmaps = mutableMapOf<Int, Bitmap>()
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Ids arrive sorted ascending, so the newest (highest) id starts selected, e.g. [1, 3, 7]
     * gives 7; an empty gallery gives 0.
     */
    private var currentId = if (ids.size > 0) ids.last() else 0

    // allows clicks events to be caught
    var clickListener: ItemClickListener? = null

    init {

        // A single rotation, taken from the lowest-id photo's EXIF orientation, is applied to
        // every bitmap.
        val rotationDegree = exifOrientationToDegrees(galleryManager.getFirstImageOrientation())
        for (id in ids) {
            val fileName = galleryManager.getFileNameById(id)
            // An empty name means the id has no jpg, so no bitmap is stored and its row binds a
            // null image.
            if (fileName.isNotEmpty()) {
                var myBitmap = BitmapFactory.decodeFile(fileName, SmartMerchCameraActivity.optionsImage)
                // Scaled to the fixed preview size without filtering, so the aspect ratio is not
                // kept.
                myBitmap = Bitmap.createScaledBitmap(myBitmap, SmartMerchCameraActivity.previewWidth, SmartMerchCameraActivity.previewHeight, false)
                bitmaps[id] = myBitmap.rotate(rotationDegree)
            }
        }

    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = mInflater.inflate(R.layout.sm_image_list_item, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the View.
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val id = ids[position]
        // The title is numbered by 1-based position, not by id, so titles renumber after a
        // removal.
        holder.title.text = context.resources.getString(R.string.smPhotoName, position + 1)

        val bgColor = if (currentId == id) "#FD1269A4" else "#AAAAAAAA"
        holder.image.setBackgroundColor(Color.parseColor(bgColor))
        holder.image.setImageBitmap(bitmaps[id])
    }

    // total number of rows
    override fun getItemCount(): Int {
        return ids.size
    }

    /**
     * Returns the id that is now selected, or 0 once the list becomes empty (currentId is then
     * -1); an id not in the list changes nothing and returns the current id.
     */
    fun removeItem(id: Int): Int {
        val index = ids.indexOf(id)
        if (index in 0 until ids.size) {
            notifyItemRemoved(index)
            ids.removeAt(index)
            bitmaps.remove(id)
            if (ids.isEmpty()) {
                currentId = -1
                return 0
            } else {
                // The item at the same index is selected, or the new last one if the removed item
                // was last; e.g. ids [2, 5, 9]: removing 9 selects 5, and removing 2 also selects
                // 5.
                val newPosition = if (index >= ids.size) ids.size - 1 else index
                currentId = ids[newPosition]
                // Every row is rebound because positions, titles and the highlight may all have
                // shifted.
                notifyItemRangeChanged(0, ids.size)
                return currentId
            }
        } else return currentId
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var title: TextView = itemView.findViewById(R.id.image_list_item_title)
        var image: ImageView = itemView.findViewById(R.id.image_list_item_image)

        override fun onClick(view: View) {
            // The tapped row's id becomes the selection, and all rows are redrawn to move the
            // highlight.
            currentId = ids[adapterPosition]
            notifyItemRangeChanged(0, ids.size)
            if (clickListener != null) clickListener!!.onItemClick(view, adapterPosition)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    interface ItemClickListener {
        fun onItemClick(
            view: View?,
            position: Int
        )
    }

    /**
     * Returns the id at the given list position.
     */
    fun getItem(id: Int): Int {
        return ids[id]
    }

}
