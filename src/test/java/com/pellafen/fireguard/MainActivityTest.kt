/*
 * Robolectric tests of the start screen that lists the stored areas with their hotspot counts,
 * offers an add button while fewer than ten areas are stored, turns a picked place into a new map
 * screen, and reschedules the update job when settings return. Each test stores areas through
 * storeAreas and then sets up MainActivity, idling the main looper so the list is filled.
 * BendGeocoder is swapped in for the Geocoder, so a place search needs no network and always gives
 * the same Bend address.
 */
package com.pellafen.fireguard

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.widget.AutocompleteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** Geocoder standing in for the look-up service: any name is found at Bend, Oregon. */
@Implements(Geocoder::class)
class BendGeocoder {
    /**
     * Ignores both the name and maxResults and always returns this single address, whose values
     * the place test then expects in the extras.
     */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply {
            latitude = 44.058
            longitude = -121.315
            setAddressLine(0, "Bend, OR, USA")
        })
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Stores areas as after the app's first start, whose one-time preference copy is then done. */
    private fun storeAreas(vararg names: String) {
        Preferences.setUserLocked(context, false)
        // Area i is a triangle shifted north by i degrees, so the areas do not overlap.
        names.forEachIndexed { i, name ->
            MonitoredAreas.add(context, AreaOfInterest(name = name, polygonPoints = listOf(
                SerializableLatLng(40.0 + i, -120.0), SerializableLatLng(40.5 + i, -120.0),
                SerializableLatLng(40.5 + i, -119.5))))
        }
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun listsTheStoredAreasWithTheirHotspotCounts() {
        storeAreas("Alder Creek", "Bear Flat")
        val now = System.currentTimeMillis()
        // Both points lie inside Alder Creek's triangle, yet the list expects them under Bear
        // Flat. The count therefore follows each hotspot's area id, 2, which is Bear Flat's as the
        // second area stored.
        Preferences.setViirsHotspots(context, HotspotInfo(List(2) {
            Hotspot(2, 40.3 + it / 10.0, -119.8, now, "N", "nominal", "5.0", "D", "VIIRS")
        }))

        val list = start().findViewById<RecyclerView>(R.id.monitoredAreasList)

        // Maps each card's name to its count text. A count that is not visible becomes "", so an
        // area without hotspots shows none.
        val shown = (0 until list.childCount).associate {
            val card = list.getChildAt(it)
            val count = card.findViewById<TextView>(R.id.areaOfInterestSecondaryText)
            card.findViewById<TextView>(R.id.areaOfInterestName).text.toString() to
                    (if (count.visibility == View.VISIBLE) count.text.toString() else "")
        }
        assertEquals(mapOf("Alder Creek" to "", "Bear Flat" to "2 hotspots"), shown)
    }

    @Test
    @Config(shadows = [BendGeocoder::class])
    fun aPickedPlaceOpensTheMapForANewAreaThere() {
        // The controller is kept so the activity can be re-created later in the test.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val add = main.findViewById<View>(R.id.addArea)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()

        val pickerIntent = shadowOf(main).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(AutocompleteActivity::class.java, pickerIntent)
            .setup().get()
        // The picker's query field is the first child of its content view. The search action sends
        // the text through the geocoder.
        val query = picker.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as EditText
        query.setText("Bend")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Hands the picker's result back to the start screen as though the picker had finished.
        shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).resultCode,
            shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        val edit = shadowOf(main).nextStartedActivity
        assertEquals(EditActivity::class.java.name, edit.component!!.className)
        // -2 is the area id that marks a new area for the map screen.
        assertEquals(-2, edit.getIntExtra(EditActivity.EXTRA_AREA_ID, 0))
        assertEquals(44.058, edit.getDoubleExtra(EditActivity.EXTRA_NEW_AREA_LATITUDE, 0.0), 0.0)
        assertEquals(-121.315, edit.getDoubleExtra(EditActivity.EXTRA_NEW_AREA_LONGITUDE, 0.0), 0.0)
        assertEquals("Bend, OR, USA", edit.getStringExtra(EditActivity.EXTRA_NEW_AREA_NAME))
        // A first area in the USA turns the USA layers on.
        assertTrue(Preferences.shouldShowInciwebIncidents(context))
        // A re-created start screen gets the address again, and opens no second map.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(controller.get())
        // Drains every activity started after re-creation and expects no map screen among them.
        assertTrue(generateSequence { shadow.nextStartedActivity }
            .none { it.component?.className == EditActivity::class.java.name })
    }

    @Test
    fun withTenAreasStoredNoAddIsOffered() {
        storeAreas(*Array(10) { "Area $it" })
        assertEquals(View.GONE, start().findViewById<View>(R.id.addArea).visibility)
    }

    @Test
    fun settingsOpenFromTheMenuAndTheirReturnReschedulesTheUpdateJob() {
        storeAreas("Alder Creek")
        val main = start()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        assertEquals(SettingsActivity.SETTINGS_ACTIVITY_REQUEST_CODE, settings.requestCode)

        // Auto-update is turned on before the result arrives, so the reschedule leaves exactly one
        // pending job.
        Preferences.setAutoUpdateEnabled(context, true)
        shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null)
        val jobScheduler = context.getSystemService(android.app.job.JobScheduler::class.java)
        assertEquals(1, jobScheduler.allPendingJobs.size)
    }
}
