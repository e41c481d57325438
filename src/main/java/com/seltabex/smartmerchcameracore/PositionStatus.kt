package com.seltabex.smartmerchcameracore

/**
 * How well the device is held for a shelf photo: Good and Bad allow a capture, Wrong blocks it.
 */
enum class PositionStatus {
    PositionWrong,
    PositionBad,
    PositionGood
}
