/*
 * Shared constants: the request code for the gallery, intent extra keys, JPEG quality, a
 * pixel-count limit, and paired roll and pitch threshold values, each next to its extra key.
 */
package com.seltabex.smartmerchcameracore

const val GALLERY_ACTIVITY_CODE = 101
const val JPEG_QUALITY = 60
/**
 * Evaluates to 16,000,000 pixels.
 */
const val MAX_MP = 16 * 1000 * 1000
const val PATH_TO_SAVE_EXTRA_NAME = "PATH2SAVE"
const val PROJECT_EXTRA_NAME = "PROJECT"
const val SCENE_EXTRA_NAME = "SCENE"
const val GUID_EXTRA_NAME = "GUID"
const val RECAPTURE_ID_EXTRA_NAME = "RECAPTURE_ID"
const val ROLL_GOOD_EXTRA_NAME = "ROLL_GOOD"
const val ROLL_GOOD_DIFF = 5f
const val ROLL_BAD_EXTRA_NAME = "ROLL_BAD"
const val ROLL_BAD_DIFF = 15f
const val PITCH_GOOD_EXTRA_NAME = "PITCH_GOOD"
const val PITCH_GOOD_DIFF = 22f
const val PITCH_BAD_EXTRA_NAME = "PITCH_BAD"
const val PITCH_BAD_DIFF = 35.0f
