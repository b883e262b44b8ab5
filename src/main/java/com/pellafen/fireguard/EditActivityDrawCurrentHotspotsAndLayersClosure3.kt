package com.pellafen.fireguard

// Bound reference to EditActivity.setSecondaryText on the given receiver.
internal class EditActivityDrawCurrentHotspotsAndLayersClosure3(private val receiver: Any) : (Int) -> Unit {
    /**
     * Throws ClassCastException if the receiver is not an EditActivity.
     */
    override fun invoke(value: Int) {
        (receiver as EditActivity).setSecondaryText(value)
    }
}
