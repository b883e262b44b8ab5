package com.pellafen.fireguard

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class EditActivitySpecialInlinedViewModelsDefaultClosure(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {

    /**
     * Read on each call, so the activity's current factory is used.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
