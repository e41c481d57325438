package com.seltabex.smartmerchcameracore.capability

import android.hardware.Camera
import com.seltabex.smartmerchcameracore.parameter.Resolution

/**
 * The sizes a camera supports.
 */
class Capabilities(
    val pictureResolutions: Set<Resolution>,
    val previewResolutions: Set<Resolution>
)

/**
 * Reads the supported picture and preview sizes from the camera's parameters.
 */
fun Camera.getCapabilities(): Capabilities {
    val parameters = parameters
    return Capabilities(
        pictureResolutions = parameters.supportedPictureSizes.map { Resolution(it.width, it.height) }.toSet(),
        previewResolutions = parameters.supportedPreviewSizes.map { Resolution(it.width, it.height) }.toSet()
    )
}
