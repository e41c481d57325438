/*
 * Helpers for turning a photo upright. One maps an EXIF orientation code to degrees, with unlisted
 * codes giving 0. The other returns a rotated copy of a bitmap.
 */
package com.seltabex.smartmerchcameracore

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface

fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }

    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
}

fun exifOrientationToDegrees(orientation: Int): Float {
    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
}
