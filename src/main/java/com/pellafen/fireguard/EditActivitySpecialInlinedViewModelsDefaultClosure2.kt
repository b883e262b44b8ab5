package com.pellafen.fireguard

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class EditActivitySpecialInlinedViewModelsDefaultClosure2(private val activity: ComponentActivity) : () -> ViewModelStore {

    /**
     * Returns the activity's own store, so the view model lives as long as the activity's store
     * does.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
