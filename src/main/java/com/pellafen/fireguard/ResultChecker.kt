/*
 * Reads hotspot and crowdsourced-report data that earlier retrievals stored in Preferences, and
 * shapes it for display and alerts: a merged, newest-first hotspot list, a status for the last
 * retrieval, and the crowdsourced incidents inside monitored areas that haven't been notified yet.
 * Nothing here fetches from the network, so results change only after something else updates
 * Preferences.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log

object ResultChecker {
    private const val TAG = "ResultChecker"

    /**
     * VIIRS hotspots are always included; MODIS, NOAA-20 and GOES are added only when their
     * display setting is on, and GOES entries must also pass their detection-time window check.
     * The merged list is sorted newest acquisition first, e.g. times 3, 9, 5 come back as 9, 5, 3.
     */
    fun readLastDataRetrievalResults(context: Context): List<Hotspot> {
        val startTime = System.currentTimeMillis()
        val hotspots = mutableListOf<Hotspot>()

        val viirsHotspots = Preferences.getViirsHotspots(context)
        hotspots.addAll(viirsHotspots)
        Log.d(TAG, "Adding ${viirsHotspots.size} VIIRS hotspots from past 48h")

        if (Preferences.shouldShowModisHotspots(context)) {
            val modisHotspots = Preferences.getModisHotspots(context)
            hotspots.addAll(modisHotspots)
            Log.d(TAG, "Adding ${modisHotspots.size} MODIS hotspots from past 48h")
        }

        if (Preferences.shouldShowNoaaHotspots(context)) {
            val noaaHotspots = Preferences.getNoaaHotspots(context)
            hotspots.addAll(noaaHotspots)
            Log.d(TAG, "Adding ${noaaHotspots.size} NOAA-20 hotspots from past 48h")
        }

        if (Preferences.shouldShowGoesHotspots(context)) {
            val goesHotspots = Preferences.getGoesHotspots(context)
                .filter { it.isDetectionTimeWithinWindow() }
            hotspots.addAll(goesHotspots)
            Log.d(TAG, "Adding ${goesHotspots.size} GOES hotspots")
        }

        // With zero or one item the order can't change, so sorting is skipped.
        if (hotspots.size > 1) {
            hotspots.sortByDescending { it.acquisitionDatetime }
        }
        val elapsedTime = System.currentTimeMillis() - startTime
        Log.d(TAG, "Retrieving and sorting hotspots took $elapsedTime ms.")

        return hotspots
    }

    /**
     * Reuses the full merge and sort, then keeps only hotspots with a matching area id; the
     * newest-first order survives the filter.
     */
    fun readLastDataRetrievalResults(context: Context, areaId: Int): List<Hotspot> =
        readLastDataRetrievalResults(context).filter { it.areaOfInterestId == areaId }

    enum class Status {
        // There is no VIIRS update timestamp available
        NO_RESULTS_AVAILABLE,

        RESULTS_INVALIDATED,

        // Latest attempt to get fresh hotspot info failed
        ATTEMPT_FAILED,

        // No hotspots exist for monitored areas
        SUCCESS_NO_HITS,

        // One or more hotspots exist for monitored areas
        SUCCESS_HITS_SINGLE_HIT,
        SUCCESS_HITS_MULTIPLE_HITS
    }

    /**
     * timestamp and hotspots are null for NO_RESULTS_AVAILABLE; hotspots is also null for
     * ATTEMPT_FAILED and SUCCESS_NO_HITS.
     */
    data class Result(val status: Status, val timestamp: Long?, val hotspots: List<Hotspot>?)

    /**
     * Cases are tested in order. A negative VIIRS timestamp means no success is recorded. A
     * success older than the latest attempt means that attempt failed, and the attempt time is
     * returned with no hotspots. Otherwise the hotspot count picks single, multiple or no hits.
     * E.g. success at 100 and attempt at 120 gives ATTEMPT_FAILED with 120, even when hotspots are
     * stored.
     */
    fun getLastDataRetrievalStatus(context: Context): Result {
        val timestampOfLastRetrievalAttempt = Preferences.getUpdateAttemptTimestamp(context)
        val timestampOfLastSuccessfulRetrieval = Preferences.getViirsUpdateTimestamp(context)
        val hotspots = readLastDataRetrievalResults(context)

        return when {
            timestampOfLastSuccessfulRetrieval < 0 -> Result(
                Status.NO_RESULTS_AVAILABLE, null, null
            )
            timestampOfLastSuccessfulRetrieval < timestampOfLastRetrievalAttempt -> Result(
                Status.ATTEMPT_FAILED, timestampOfLastRetrievalAttempt, null
            )
            hotspots.size == 1 -> Result(
                Status.SUCCESS_HITS_SINGLE_HIT, timestampOfLastSuccessfulRetrieval, hotspots
            )
            hotspots.size > 1 -> Result(
                Status.SUCCESS_HITS_MULTIPLE_HITS, timestampOfLastSuccessfulRetrieval, hotspots
            )
            else -> Result(
                Status.SUCCESS_NO_HITS, timestampOfLastSuccessfulRetrieval, null
            )
        }
    }

    /**
     * An incident qualifies when it has both coordinates, HitChecker places it in or near at least
     * one monitored area, and no recent incident notification has the same latitude and longitude.
     */
    private fun isValidUnreportedIncident(
        context: Context, incident: CrowdsourcedInfoRequest.CrowdsourcedIncident
    ): Boolean {
        val hitsInMonitoredAreas = mutableListOf<CrowdsourcedInfoRequest.CrowdsourcedIncident>()
        val monitoredAreas = MonitoredAreas.getAll(context)
        for (area in monitoredAreas) {
            if (incident.latitude != null && incident.longitude != null) {
                if (HitChecker.isLocationContainedOrNearby(
                        incident.latitude!!, incident.longitude!!, area.polygonPoints, false
                    )
                ) {
                    hitsInMonitoredAreas.add(incident)
                }
            }
        }
        if (hitsInMonitoredAreas.isEmpty()) {
            return false
        }

        val recentIncidents = Preferences.getRecentIncidentNotifications(context)
        // Coordinates must be exactly equal, so a report that moved slightly counts as new.
        for (recentIncident in recentIncidents) {
            if (recentIncident.latitude == incident.latitude
                && recentIncident.longitude == incident.longitude) {
                return false
            }
        }
        return true
    }

    // This only checks the async crowdsourced info result without fetching new data
    fun getUnreportedIncidents(
        context: Context
    ): List<CrowdsourcedInfoRequest.CrowdsourcedIncident> {
        // Stale, missing or empty crowdsourced data each end in an error log entry and an empty
        // list.
        val isRecentEnough = !Preferences.isCrowdsourcedInfoTooOld(context)
        if (!isRecentEnough) {
            Log.e(TAG, "Checking for report alerts: Crowdsourced info too old")
            return emptyList()
        }
        val crowdsourcedInfo = Preferences.getCrowdsourcedInfo(context)
        if (crowdsourcedInfo == null) {
            Log.e(TAG, "Checking for report alerts: Crowdsourced info not available")
            return emptyList()
        }
        val incidents = crowdsourcedInfo.list
        if (incidents.isEmpty()) {
            Log.e(TAG, "Checking for report alerts: No crowdsourced reports found")
            return emptyList()
        }

        return incidents.filter { isValidUnreportedIncident(context, it) }
    }
}
