package com.pellafen.fireguard

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class EditActivitySpecialInlinedViewModelsDefaultClosure3(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    /**
     * Falls back to the activity's default extras when no producer is given or it returns null.
     */
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
