/*
 * A button whose drawable state carries one of three custom position-status attributes, which lets
 * XML state lists style it as wrong, bad or good. The starting status comes from boolean XML
 * attributes. Changing mStatus later refreshes the drawable state, and Android then calls
 * onCreateDrawableState to merge in the matching set.
 */
package com.seltabex.smartmerchcameracore

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class RoundButton : AppCompatButton {

    /**
     * Built from code, no attributes are read, so the status stays PositionWrong.
     */
    constructor(ctx: Context) : super(ctx, null, 0)
    constructor(ctx: Context, attrs: AttributeSet) : this(ctx, attrs, 0)
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        val attributes = ctx.theme.obtainStyledAttributes(
                attrs, R.styleable.SmPositionStatus, defStyleAttr, 0
        )
        // Checked in the order wrong, bad, good, and the first true one wins. For example, bad and
        // good both true gives PositionBad. If none is true, mStatus keeps PositionWrong.
        when {
            attributes.hasValue(R.styleable.SmPositionStatus_smPositionStatusWrong)
                    && attributes.getBoolean(R.styleable.SmPositionStatus_smPositionStatusWrong, false) -> {
                mStatus = PositionStatus.PositionWrong
            }
            attributes.hasValue(R.styleable.SmPositionStatus_smPositionStatusBad)
                    && attributes.getBoolean(R.styleable.SmPositionStatus_smPositionStatusBad, false) -> {
                mStatus = PositionStatus.PositionBad
            }
            attributes.hasValue(R.styleable.SmPositionStatus_smPositionStatusGood)
                    && attributes.getBoolean(R.styleable.SmPositionStatus_smPositionStatusGood, false) -> {
                mStatus = PositionStatus.PositionGood
            }
        }
        // Returns the TypedArray for reuse, so it must not be read after this.
        attributes.recycle()
    }

    var mStatus = PositionStatus.PositionWrong
        set(status) {
            // Only a real change rebuilds the drawable state.
            if (field != status) {
                field = status
                refreshDrawableState()
            }
        }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves three extra slots so mergeDrawableStates has room for the three status entries.
        val drawableState = super.onCreateDrawableState(extraSpace + 3)
        // A negative attribute id marks that state as explicitly off. Each status switches one
        // attribute on and the other two off, and any status other than Wrong or Bad is treated as
        // Good.
        val states = if (mStatus === PositionStatus.PositionWrong) intArrayOf(R.attr.smPositionStatusWrong,
                -R.attr.smPositionStatusBad, -R.attr.smPositionStatusGood) else if (mStatus === PositionStatus.PositionBad) intArrayOf(-R.attr.smPositionStatusWrong,
                R.attr.smPositionStatusBad, -R.attr.smPositionStatusGood) else intArrayOf(-R.attr.smPositionStatusWrong,
                -R.attr.smPositionStatusBad, R.attr.smPositionStatusGood)
        mergeDrawableStates(drawableState, states)
        return drawableState
    }
}
