/*
 * Turns one accelerometer and magnetometer reading into roll, azimuth and pitch in degrees, then
 * smooths them over recent readings. calcPitchAndRoll builds a rotation matrix from the two
 * vectors, remaps its axes and derives three angles. It pushes those angles into a cache held by
 * this singleton and returns the averages, so every caller shares one history.
 */
package com.seltabex.smartmerchcameracore

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object SensorCalculator {
    private const val CACHE_SIZE = 10
    private const val GRADES_IN_RADIAN = 57.29578f
    /**
     * Each entry is [roll, azimuth, pitch] in degrees, oldest first.
     */
    private val cache = ArrayList<FloatArray>()
    private fun lastAverages(): FloatArray {
        val result = floatArrayOf(0f, 0f, 0f)
        // With no readings yet, all three averages are 0.
        if (cache.isEmpty()) return result
        var roll = 0f
        var azimuthSin = 0.0
        var azimuthCos = 0.0
        var pitch = 0f
        for (value in cache) {
            roll += value[0]
            // Azimuth uses a circular mean: sines and cosines are summed and atan2 recovers the
            // angle. This way 350° and 10° average to 0° rather than 180°. Roll and pitch use a
            // plain arithmetic mean.
            azimuthSin += sin((value[1] / GRADES_IN_RADIAN).toDouble())
            azimuthCos += cos((value[1] / GRADES_IN_RADIAN).toDouble())
            pitch += value[2]
        }
        result[0] = roll / cache.size
        result[1] = atan2(azimuthSin, azimuthCos).toFloat() * GRADES_IN_RADIAN
        result[2] = pitch / cache.size
        return result
    }

    private fun addToCache(values: FloatArray) {
        // Trims to CACHE_SIZE minus one before adding, so the eleventh reading pushes out the
        // first.
        while (cache.size >= CACHE_SIZE) {
            cache.removeAt(0)
        }
        cache.add(values)
    }

    /**
     * Returns the smoothed angles, not this reading alone. Roll and azimuth lie in -180..180 and
     * pitch in -90..90.
     */
    fun calcPitchAndRoll(accelerator: FloatArray, magnetic: FloatArray): FloatArray {
        val inR = getRotationMatrix(accelerator, magnetic)
        val outR = remapCoordinateSystem(inR)
        val values = floatArrayOf(
                atan2(-outR[6].toDouble(), outR[8].toDouble()).toFloat() * GRADES_IN_RADIAN,  //roll
                atan2(outR[1].toDouble(), outR[4].toDouble()).toFloat() * GRADES_IN_RADIAN,  //azimuth
                asin(-outR[7].toDouble()).toFloat() * GRADES_IN_RADIAN //pitch
        )
        // A NaN is replaced by 0 so it cannot spread into every average for the next ten readings.
        if (java.lang.Float.isNaN(values[0])) {
            values[0] = 0f
        }
        if (java.lang.Float.isNaN(values[1])) {
            values[1] = 0f
        }
        if (java.lang.Float.isNaN(values[2])) {
            values[2] = 0f
        }
        addToCache(values)
        return lastAverages()
    }

    /**
     * Builds a row-major 3×3 matrix. H is the cross product of the magnetic vector and gravity,
     * normalized. A is normalized gravity and M is A × H. The rows are H, M and A.
     */
    private fun getRotationMatrix(gravity: FloatArray, mags: FloatArray): FloatArray {
        val R = FloatArray(9)
        var Ax = gravity[0]
        var Ay = gravity[1]
        var Az = gravity[2]
        val Ex = mags[0]
        val Ey = mags[1]
        val Ez = mags[2]
        var Hx = Ey * Az - Ez * Ay
        var Hy = Ez * Ax - Ex * Az
        var Hz = Ex * Ay - Ey * Ax
        val normH = sqrt((Hx * Hx + Hy * Hy).toDouble() + Hz * Hz).toFloat()
        // For an all-zero matrix, the caller's atan2 and asin give 0, so the reading still enters
        // the cache as zeros.
        if (normH < 0.1) {
            // device is close to free fall (or in space?), or close to
            // magnetic north pole. Typical values are  > 100.
            return R
        }
        var invH = 1.0f / normH
        Hx *= invH
        Hy *= invH
        Hz *= invH
        val invA = 1.0f / sqrt((Ax * Ax + Ay * Ay).toDouble() + Az * Az).toFloat()
        Ax *= invA
        Ay *= invA
        Az *= invA
        // H is perpendicular to A by construction and both have unit length, so M needs no
        // normalizing.
        val Mx = Ay * Hz - Az * Hy
        val My = Az * Hx - Ax * Hz
        val Mz = Ax * Hy - Ay * Hx

        R[0] = Hx
        R[1] = Hy
        R[2] = Hz
        R[3] = Mx
        R[4] = My
        R[5] = Mz
        R[6] = Ax
        R[7] = Ay
        R[8] = Az
        return R
    }

    private fun remapCoordinateSystem(inR: FloatArray): FloatArray {
        val result = FloatArray(9)

        // columns are reordered as (0, 2, 1), the new middle column negated
        for (j in 0..2) {
            // Each row is rewritten as (first, minus third, second). For example, row [1, 2, 3]
            // becomes [1, -3, 2].
            val line = j * 3
            for (i in 0..2) {
                if (0 == i) result[line + i] = inR[line + 0]
                if (2 == i) result[line + i] = inR[line + 1]
                if (1 == i) result[line + i] = -inR[line + 2]
            }
        }
        return result
    }
}
