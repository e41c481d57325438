package com.seltabex.smartmerchcameracore.configuration

import com.seltabex.smartmerchcameracore.selector.ResolutionSelector
import com.seltabex.smartmerchcameracore.selector.highestResolution

/**
 * How the preview and picture sizes are chosen from those the camera supports.
 */
class CameraConfiguration(
    val previewResolution: ResolutionSelector,
    val pictureResolution: ResolutionSelector = highestResolution()
)
