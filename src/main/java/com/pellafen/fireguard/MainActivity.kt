/*
 * The launcher screen, which lists the monitored areas and starts adding new ones. Adding runs
 * through several steps: the "+" button opens Places Autocomplete, onActivityResult sets
 * isAddingArea and hands the picked place to the view model, and the view model's newMapAddress
 * then fires the observer, which opens EditActivity with id -2 at the place's location. The list
 * is rebuilt on every resume and whenever Timestamps reports the end of an update.
 * ContextViewModelFactory, declared alongside, builds both screens' view models by passing a
 * Context to their constructors.
 */
package com.pellafen.fireguard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.pellafen.shared.AdmobAdsActivity

/**
 * The launcher screen: lists the monitored areas as cards; a tap on a card opens its map, and the
 * "+" button picks a place for a new area.
 */
class MainActivity : AdmobAdsActivity() {

    companion object {
        /**
         * A box around the 48 contiguous states: from the south-west corner (24.4 N, 124.85 W) to
         * the north-east corner (49.4 N, 66.9 W). Being a box, it also holds bits of Canada and
         * Mexico.
         */
        fun contiguousUsa(): LatLngBounds =
            LatLngBounds(LatLng(24.396308, -124.848974), LatLng(49.384358, -66.885444))

        /**
         * Distinguishes the place picker's result from the settings result in onActivityResult.
         */
        private const val PLACE_PICKER_REQUEST_CODE = 1
    }

    private lateinit var monitoredAreasList: RecyclerView
    private lateinit var addArea: View
    private lateinit var viewModel: MainActivityViewModel
    /**
     * Set only when this screen's own place picker returns a place, and reset when the area is
     * opened, so an address replayed by LiveData does not open the map twice.
     */
    private var isAddingArea = false

    override val anchoredAdaptiveBannerAdViewResourceId: Int
        get() = R.id.adContainer

    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory =
        ContextViewModelFactory(applicationContext)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen only runs once the user has unlocked the device.
        Preferences.setUserLocked(this, false)
        Preferences.copyValues(this)
        setContentView(R.layout.activity_main)

        monitoredAreasList = findViewById(R.id.monitoredAreasList)
        monitoredAreasList.layoutManager = LinearLayoutManager(this)
        // A recycled card has its view cleared before it is reused.
        monitoredAreasList.addRecyclerListener {
            (it as MonitoredAreasAdapter.ViewHolder).clearView()
        }

        addArea = findViewById(R.id.addArea)
        addArea.setOnClickListener {
            // Only the location and the address are requested: the location places the map, and
            // the address names the area.
            val fields = listOf(Place.Field.LAT_LNG, Place.Field.ADDRESS)
            startActivityForResult(
                Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this),
                PLACE_PICKER_REQUEST_CODE
            )
        }

        // Uses the default factory overridden above, so the view model is built with the
        // application context.
        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
        // Only a place picked by this screen opens a map: the address is delivered again to a
        // re-created screen.
        viewModel.newMapAddress.observe(this) { address ->
            if (isAddingArea) {
                // Reset before openNewArea, so that a second delivery of the address does not
                // start a second screen.
                isAddingArea = false
                openNewArea(address)
            }
        }

        // The progress bar shows while an update runs; its end brings new results to the list.
        Timestamps.isUpdateInProgress.observe(this) { isInProgress ->
            findViewById<View>(R.id.updateProgress).visibility =
                if (isInProgress) View.VISIBLE else View.GONE
            if (!isInProgress) showMonitoredAreas()
        }

        // Scheduled on every creation.
        JobCreator.scheduleAllJobs(this)
        FirebaseHelper.prefetch(this)
        UpdateHelper.promptUserAtStartup(this)
    }

    override fun onResume() {
        super.onResume()
        // Settings ask for a reload when a layer is turned on.
        if (Preferences.getAndResetShouldReloadData(this)) {
            // Refreshes before the list is rebuilt below. The list is updated again when the
            // update ends, through the observer.
            DataRetriever.refreshData(this)
        }
        // Rebuilt on each resume, so areas and results changed elsewhere are shown.
        showMonitoredAreas()
    }

    private fun showMonitoredAreas() {
        // A new adapter is built each time from the stored areas and the last retrieval status, so
        // cards never show stale results.
        val adapter = MonitoredAreasAdapter(
            this,
            MonitoredAreas.getAll(this),
            ResultChecker.getLastDataRetrievalStatus(this),
            object : MonitoredAreasAdapter.CardClickListener {
                override fun onCardClick(position: Int) {
                    // The id is looked up from the adapter current at the time of the click, not
                    // the one captured here, since showMonitoredAreas may have replaced it.
                    val areaId = (monitoredAreasList.adapter as MonitoredAreasAdapter)
                        .getIdForPosition(position)
                    startActivity(
                        Intent(this@MainActivity, EditActivity::class.java)
                            .putExtra(EditActivity.EXTRA_AREA_ID, areaId)
                    )
                }
            })
        monitoredAreasList.adapter = adapter
        // The "+" button is hidden once MonitoredAreas is full.
        addArea.visibility = if (MonitoredAreas.isFull(this)) View.GONE else View.VISIBLE
    }

    /** Opens the map for a new area at the picked place, named after its address. */
    private fun openNewArea(address: String?) {
        // The location stored by addNewMapLocation, which is called before the address is
        // delivered.
        val location = viewModel.newMapLocation
        // Runs before the first area is stored, as the guard inside expects; an area made around
        // one place is not a large one.
        if (RegionDataHelper.isContainedInUsa(location.latitude, location.longitude)) {
            SettingsActivity.enableUsaSettings(this, false)
        }
        // The id -2 tells EditActivity that the area is new; the address is used as its title and
        // as its name.
        startActivity(
            Intent(this, EditActivity::class.java)
                .putExtra(EditActivity.EXTRA_AREA_ID, -2)
                .putExtra(EditActivity.EXTRA_NEW_AREA_LATITUDE, location.latitude)
                .putExtra(EditActivity.EXTRA_NEW_AREA_LONGITUDE, location.longitude)
                .putExtra(EditActivity.EXTRA_NEW_AREA_NAME, address)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> DataRetriever.refreshData(this)
            R.id.action_legend ->
                MapLegendDialogFragment.newInstance().show(supportFragmentManager, null)
            R.id.action_hotspot_counts ->
                NoResultsDialogFragment.newInstance().show(supportFragmentManager, null)
            R.id.action_settings -> startActivityForResult(
                Intent(this, SettingsActivity::class.java),
                SettingsActivity.SETTINGS_ACTIVITY_REQUEST_CODE
            )
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The older result API, which Autocomplete and the settings screen use here.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Both branches pass control back to onResume, which follows this callback.
        if (requestCode == SettingsActivity.SETTINGS_ACTIVITY_REQUEST_CODE) {
            // Settings return RESULT_OK once ads were bought off (AdsActivity.setAdvertisingDisabled).
            if (resultCode == RESULT_OK) hideAdView()
            // The list is reloaded in onResume, which follows.
            JobCreator.scheduleAllJobs(this)
        } else if (requestCode == PLACE_PICKER_REQUEST_CODE && resultCode == RESULT_OK
            && intent != null) {
            // Must be set before addNewMapLocation, because the observer checks this flag when the
            // address arrives.
            isAddingArea = true
            viewModel.addNewMapLocation(Autocomplete.getPlaceFromIntent(intent))
        }
    }
}

/**
 * Builds the screens' view models, which take a Context that the default factory cannot give; they
 * get the application context, since they outlive the activity.
 */
class ContextViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * Every view model built by this factory needs a public constructor taking exactly one
     * Context; getConstructor throws for any other class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Context::class.java).newInstance(context)
}
