/*
 * Holds the capture data for one photo (time, orientation values and raw accelerometer and
 * magnetometer readings) and turns it into a JSON string. The caller sets the mutable fields after
 * construction and then calls toJson. The device model is read once, when the object is created.
 */
package com.seltabex.smartmerchcameracore

import android.os.Build
import org.json.JSONException
import org.json.JSONObject

/**
 * Only id is fixed by the constructor. Every other field starts at zero until the caller sets it.
 */
class PhotoMetadata(val id: Int) {
    var time = 0
    var exifOrientation = 0
    var orientation = 0
    var pitch = 0f
    var roll = 0f
    var azimuth = 0f
    /**
     * Read by index 0 to 2 in toJson, so an array shorter than three elements throws there.
     */
    var accelerator = floatArrayOf(0f, 0f, 0f) // x, y, z
    var magnetic = floatArrayOf(0f, 0f, 0f) // x, y, z
    private val cameraModel: String

    /**
     * JSONObject.put rejects NaN and infinite numbers. Pitch and roll are written without
     * filtering, so a non-finite value in either one throws here.
     */
    @Throws(JSONException::class)
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("time", time)
        obj.put("camera_model", cameraModel)
        obj.put("sm_lib_version", version)
        obj.put("pitch", pitch)
        obj.put("roll", roll)
        obj.put("azimuth", exifOrientation.toFloat())
        obj.put("exif_orientation", exifOrientation)
        obj.put("pitch_real", pitch.toDouble())
        obj.put("roll_real", roll.toDouble())
        obj.put("azimuth_real", 0)
        val xyz = JSONObject()
        xyz.put("x", pitch).put("y", roll).put("z", roll)
        obj.put("xyz", xyz)
        val accel = JSONObject()
        // Non-finite readings are written as 0 so that put does not throw.
        accel.put("x", if (accelerator[0].isFinite()) accelerator[0] else 0.toFloat())
        accel.put("y", if (accelerator[1].isFinite()) accelerator[1] else 0.toFloat())
        accel.put("z", if (accelerator[2].isFinite()) accelerator[2] else 0.toFloat())
        obj.put("accel", accel)
        val mag = JSONObject()
        mag.put("x", if (magnetic[0].isFinite()) magnetic[0] else 0.toFloat())
        mag.put("y", if (magnetic[1].isFinite()) magnetic[1] else 0.toFloat())
        mag.put("z", if (magnetic[2].isFinite()) magnetic[2] else 0.toFloat())
        obj.put("magnetic", mag)
        obj.put("orientation", orientation)
        return obj.toString()
    }

    companion object {
        private const val version = "11.1.9"
    }

    /**
     * Runs after the property initializers, so cameraModel is assigned exactly once per instance.
     */
    init {
        cameraModel = Build.MODEL
    }
}
