package com.seltabex.smartmerchcameracore.parameter

/**
 * A picture or preview size in pixels, as the camera reports it.
 */
data class Resolution(val width: Int, val height: Int) {

    /**
     * Width over height. Example: 4000x3000 gives 1.333.
     */
    val aspectRatio: Float
        get() = width.toFloat() / height
}
