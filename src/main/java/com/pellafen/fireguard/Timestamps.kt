package com.pellafen.fireguard

import androidx.lifecycle.MutableLiveData

/**
 * Tracks whether a data update is in progress.
 */
 object Timestamps {
    private var isUpdateInProgressMutable = MutableLiveData<Boolean>()
    /**
     * This exposes the same instance as the private field, so observers see every posted value.
     */
    var isUpdateInProgress: MutableLiveData<Boolean> = isUpdateInProgressMutable

    fun setUpdateInProgress(isInProgress: Boolean) {
        // postValue is safe from background threads; if several values are posted before the main
        // thread runs, only the last is delivered.
        isUpdateInProgressMutable.postValue(isInProgress)
    }
}
