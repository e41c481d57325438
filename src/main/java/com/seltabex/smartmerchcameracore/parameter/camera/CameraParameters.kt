package com.seltabex.smartmerchcameracore.parameter.camera

import com.seltabex.smartmerchcameracore.capability.Capabilities
import com.seltabex.smartmerchcameracore.configuration.CameraConfiguration
import com.seltabex.smartmerchcameracore.parameter.Resolution

/**
 * The sizes chosen for one camera.
 */
class CameraParameters(
    val pictureResolution: Resolution,
    val previewResolution: Resolution
)

/**
 * Applies the configuration's selectors to the camera's sizes. Throws when a selector finds none.
 */
fun getCameraParameters(capabilities: Capabilities, configuration: CameraConfiguration): CameraParameters =
    CameraParameters(
        pictureResolution = configuration.pictureResolution(capabilities.pictureResolutions)
            ?: throw IllegalStateException("No picture size fits"),
        previewResolution = configuration.previewResolution(capabilities.previewResolutions)
            ?: throw IllegalStateException("No preview size fits")
    )
