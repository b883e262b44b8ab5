/*
 * Holds the coordinates and address of the place last picked for a new map area, and exposes the
 * address as LiveData.
 */
package com.pellafen.fireguard

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place

class MainActivityViewModel(private val context: Context) : ViewModel() {
    private val _newMapAddress = MutableLiveData<String>()

    /**
     * Reading this before addNewMapLocation throws UninitializedPropertyAccessException.
     */
    lateinit var newMapLocation: LatLng
    val newMapAddress: LiveData<String>
        get() = _newMapAddress

    fun addNewMapLocation(place: Place) {
        newMapLocation = place.latLng!!
        // postValue delivers later on the main thread, so observers get the address after
        // newMapLocation is already set.
        _newMapAddress.postValue(place.address)
    }
}
