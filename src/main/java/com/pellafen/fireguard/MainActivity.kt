package com.pellafen.fireguard

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.pellafen.shared.AdmobAdsActivity

/**
 * The launcher screen: lists the monitored areas as cards; a tap on a card opens its map.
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
    }

    private lateinit var monitoredAreasList: RecyclerView

    override val anchoredAdaptiveBannerAdViewResourceId: Int
        get() = R.id.adContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        monitoredAreasList = findViewById(R.id.monitoredAreasList)
        monitoredAreasList.layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each resume, so areas and results changed elsewhere are shown.
        val adapter = MonitoredAreasAdapter(
            this,
            MonitoredAreas.getAll(this),
            ResultChecker.getLastDataRetrievalStatus(this),
            object : MonitoredAreasAdapter.CardClickListener {
                override fun onCardClick(position: Int) {
                    val areaId = (monitoredAreasList.adapter as MonitoredAreasAdapter)
                        .getIdForPosition(position)
                    startActivity(
                        Intent(this@MainActivity, EditActivity::class.java)
                            .putExtra(EditActivity.EXTRA_AREA_ID, areaId)
                    )
                }
            })
        monitoredAreasList.adapter = adapter
    }
}
