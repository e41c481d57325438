package com.seltabex.smartmerchcameracore.selector

import com.seltabex.smartmerchcameracore.parameter.Resolution
import kotlin.math.abs

/**
 * Picks one resolution out of those available, or null when none fits.
 */
typealias ResolutionSelector = Iterable<Resolution>.() -> Resolution?

/**
 * The resolution with the most pixels.
 */
fun highestResolution(): ResolutionSelector = {
    maxByOrNull { it.width.toLong() * it.height }
}

/**
 * Applies [selector] to the resolutions whose aspect ratio is within [tolerance] of [aspectRatio].
 * Example: 1.333 with tolerance 0.02 keeps 640x480 and drops 1920x1080.
 */
fun aspectRatio(aspectRatio: Float, selector: ResolutionSelector, tolerance: Double): ResolutionSelector = {
    filter { abs(it.aspectRatio - aspectRatio) <= tolerance }.selector()
}

/**
 * The result of the first selector that finds a resolution.
 */
fun firstAvailable(vararg selectors: ResolutionSelector): ResolutionSelector = {
    selectors.asSequence().mapNotNull { it(this) }.firstOrNull()
}
