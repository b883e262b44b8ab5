/*
 * Refreshes every fire, smoke and weather data source at once and tells a single registered
 * listener when all of them have settled. enqueueDataRetrievalRequests marks an update as in
 * progress and cancels the previous run's requests. For each source it then either starts an
 * OkHttp request, queues a Volley request with its own retry policy, or marks the source finished
 * when its preference is off. Each inline callback sets its source's finished flag on success or
 * failure and calls checkDataRetrieval. That method notifies the listener only once every flag is
 * true. The flags are shared object state, so each run resets the flags of the sources it starts.
 */
package com.pellafen.fireguard

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy

object DataRetriever {
    internal val TAG = "DataRetriever"

    /**
     * Read anew for each alternateRetryPolicy, so a change applies to the Volley requests queued
     * after it.
     */
    var DEFAULT_REQUEST_TIMEOUT_MS = 120000
    /**
     * A new policy for each queued request below, as a policy counts its own request's retries.
     * Volley grows the timeout on each retry by timeout * multiplier, so with one retry and a
     * multiplier of 1.0 the first attempt waits 120000 ms and the retry waits 240000 ms.
     */
    private val alternateRetryPolicy get() = DefaultRetryPolicy(DEFAULT_REQUEST_TIMEOUT_MS,
            1 /* max networking retries */,
            1.0f /* default backoff multiplier */)
    /**
     * Holds at most one outside listener; setListener replaces any earlier one.
     */
    private var mListener: DataRetriever.DataRetrievalListener? = null
    /**
     * One flag per data source: false while that source's request of the current run is
     * outstanding, true once it has succeeded, failed or been skipped. They are internal, so other
     * classes in the module can set them as well as the callbacks below.
     */
    internal var isViirsFinished = false
    internal var isModisFinished = false
    internal var isNoaaFinished = false
    internal var isGoesFinished = false
    internal var isFireDataRequestFinished = false
    internal var isInciwebDataRequestFinished = false
    internal var isWildlandRequestFinished = false
    internal var isCalFireDataRequestFinished = false
    internal var isFireWeatherAreasRequestFinished = false
    internal var isFireWeatherOutlookRequestFinished = false
    internal var isSmokeDataRequestFinished = false
    internal var isCameraRequestFinished = false
    internal var isCrowdsourcedInfoRequestFinished = false
    internal var isCanadaActiveFireRequestFinished = false
    internal var isDryThunderstormRequestFinished = false

    /**
     * Passing null clears the listener, so later finished runs notify no one.
     */
    fun setListener(listener: DataRetriever.DataRetrievalListener?) {
        mListener = listener
    }

    /**
     * Reads mListener when onFinished fires, not when a run starts, so a listener set while
     * requests are in flight still hears about that run.
     */
    private val mListenerDelegate: DataRetriever.DataRetrievalListener = object : DataRetriever.DataRetrievalListener {
        override fun onFinished() {
            mListener?.onFinished()
        }
    }

    /**
     * Same as calling enqueueDataRetrievalRequests directly.
     */
    fun refreshData(context: Context) {
        enqueueDataRetrievalRequests(context)
    }

    /**
     * Flags of enabled sources are reset to false just before their request starts, and those of
     * disabled sources are set to true. The else branches never call checkDataRetrieval
     * themselves, so the listener is notified only from a request callback. Calling this again
     * while a run is in progress cancels the pending requests and starts over.
     */
    fun enqueueDataRetrievalRequests(context: Context) {
        Timestamps.setUpdateInProgress(true)
        // Cancels the previous run's pending requests before the flags are reset. Volley does not
        // deliver callbacks for cancelled requests, and the OkHttp requests skip notifying for a
        // cancelled call, so an old response cannot mark a flag of this run as finished.
        RequestQueueHelper.cancelAll(context)
        // The queue is fetched after cancelAll, so the new requests are not cancelled with the old
        // ones.
        val requestQueue = RequestQueueHelper.getRequestQueue(context)
        // Recorded before any request starts, so the attempt time is stored even when every
        // download later fails.
        Preferences.setUpdateAttemptTimestamp(context)

        // VIIRS
        isViirsFinished = false
        // VIIRS has no preference check and its flag is always reset, so no run can finish until
        // ViirsRetrievalListener's work leads to isViirsFinished being set. MonitoredAreas.getAll
        // is called again for each hotspot request.
        val viirsOkHttpRequest = ViirsOkHttpRequest(context, MonitoredAreas.getAll(context),
                ViirsRetrievalListener(context))
        viirsOkHttpRequest.execute()

        // MODIS
        if (Preferences.shouldShowModisHotspots(context)) {
            // The reset comes before execute, so the request's own onFinished is the last write to
            // the flag in this run.
            isModisFinished = false
            val modisRequest = ModisOkHttpRequest(context, MonitoredAreas.getAll(context),
                    object: DataRetriever.DataRetrievalListener {
                override fun onFinished() {
                    isModisFinished = true
                    checkDataRetrieval(context)
                }
            })
            modisRequest.execute()
        } else {
            // A disabled source counts as finished, so checkDataRetrieval never waits on it. This
            // code leaves that source's stored data as it was.
            isModisFinished = true
        }

        // NOAA
        if (Preferences.shouldShowNoaaHotspots(context)) {
            isNoaaFinished = false
            val noaaRequest = NoaaOkHttpRequest(context, MonitoredAreas.getAll(context),
                    object : DataRetriever.DataRetrievalListener {
                override fun onFinished() {
                    isNoaaFinished = true
                    checkDataRetrieval(context)
                }
            })
            noaaRequest.execute()
        } else {
            isNoaaFinished = true
        }

        // GOES
        if (Preferences.shouldShowGoesHotspots(context)) {
            isGoesFinished = false
            val goesRequest = GoesOkHttpRequest(context, MonitoredAreas.getAll(context),
                    object : DataRetriever.DataRetrievalListener {
                override fun onFinished() {
                    isGoesFinished = true
                    checkDataRetrieval(context)
                }
            })
            goesRequest.execute()
        } else {
            isGoesFinished = true
        }

        // Crowdsourced Info
        if (Preferences.shouldShowCrowdsourcedInfoLayer(context)) {
            isCrowdsourcedInfoRequestFinished = false
            // Success stores the downloaded data before setting the flag, so it is saved by the
            // time the listener can fire. Failure only logs, so any earlier saved data stays in
            // place. Both paths mark the source finished, so one failed download cannot block
            // completion of the run.
            val crowdsourcedInfoRequest: CrowdsourcedInfoRequest = CrowdsourcedInfoRequest(context, object : CrowdsourcedInfoRequest.CrowdsourcedInfoListener {
                override fun onCrowdsourcedInfoDownloadSucceeded(crowdsourcedInfoList: CrowdsourcedInfoRequest.CrowdsourcedInfo) {
                    Preferences.setCrowdsourcedInfo(context, crowdsourcedInfoList)
                    isCrowdsourcedInfoRequestFinished = true
                    checkDataRetrieval(context)
                }

                override fun onCrowdsourcedInfoDownloadFailed() {
                    Log.e(TAG, "Crowdsourced info download failed")
                    isCrowdsourcedInfoRequestFinished = true
                    checkDataRetrieval(context)
                }
            })
            // The getter builds a new DefaultRetryPolicy here and at each later use, using the
            // timeout value current at this moment.
            crowdsourcedInfoRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(crowdsourcedInfoRequest)
        } else {
            isCrowdsourcedInfoRequestFinished = true
        }

        // Fire Perimeters
        if (Preferences.shouldShowFirePerimetersLayer(context)) {
            isFireDataRequestFinished = false
            // Same success and failure pattern as the crowdsourced request. A failure leaves the
            // previously stored perimeter info untouched.
            val fireDataRequest: FireInfoRequest = FireInfoRequest(context, object: FireInfoRequest.FirePerimeterListener {
                override fun onFireInfoDownloadSucceeded(fireInfo: FireInfoRequest.FireInfo) {
                    Preferences.setFirePerimeterInfo(context, fireInfo)
                    isFireDataRequestFinished = true
                    checkDataRetrieval(context)
                }
                override fun onFireInfoDownloadFailed() {
                    Log.e(TAG, "Fire perimeter data download failed")
                    isFireDataRequestFinished = true
                    checkDataRetrieval(context)
                }
            })
            fireDataRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(fireDataRequest)
        } else {
            isFireDataRequestFinished = true
        }

        // Inciweb
        if (Preferences.shouldShowInciwebIncidents(context)) {
            isInciwebDataRequestFinished = false
            // Failure is treated like any other source: it is logged and the run still completes.
            val inciwebDataRequest: InciwebInfoRequest = InciwebInfoRequest(context,object: InciwebInfoRequest.InciwebInfoListener {
                override fun onDownloadSucceeded(incidentInfo: InciwebInfoRequest.IncidentInfo) {
                    Preferences.setInciwebIncidentInfo(context, incidentInfo)
                    isInciwebDataRequestFinished = true
                    checkDataRetrieval(context)
                }

                override fun onDownloadFailed() {
                    Log.e(TAG, "Inciweb data download failed. Consider using VPN to bypass rate limiting during testing")
                    isInciwebDataRequestFinished = true
                    checkDataRetrieval(context)
                }
            })
            inciwebDataRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(inciwebDataRequest)
        } else {
            isInciwebDataRequestFinished = true
        }

        // Wildland
        if (Preferences.shouldShowWildland(context)) {
            isWildlandRequestFinished = false
            // Wildland data follows the same store, then flag, then check order.
            val wildlandRequest: WildlandRequest = WildlandRequest(context, object: WildlandRequest.WildlandListener {
                override fun onDownloadSucceeded(wildlandInfo: WildlandRequest.WildlandInfo) {
                    Preferences.setWildlandInfo(context, wildlandInfo)
                    isWildlandRequestFinished = true
                    checkDataRetrieval(context)
                }

                override fun onDownloadFailed() {
                    Log.e(TAG, "Wildland fire data download failed")
                    isWildlandRequestFinished = true
                    checkDataRetrieval(context)
                }
            })
            wildlandRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(wildlandRequest)
        } else {
            isWildlandRequestFinished = true
        }

        // Canada Active Fires
        if (Preferences.shouldShowCanadaActiveFires(context)) {
            isCanadaActiveFireRequestFinished = false
            // The Canada request follows the same pattern. Its flag is set whether the download
            // succeeds or fails.
            val canadaActiveFiresRequest: CanadaActiveFiresRequest = CanadaActiveFiresRequest(context, object : CanadaActiveFiresRequest.CanadaActiveFiresListener {
                override fun onDownloadSucceeded(incidentInfo: CanadaActiveFiresRequest.CanadaActiveFireInfo) {
                    Preferences.setCanadaActiveFireInfo(context, incidentInfo)
                    isCanadaActiveFireRequestFinished = true
                    checkDataRetrieval(context)
                }

                override fun onDownloadFailed() {
                    Log.e(TAG, "Canada active fire data download failed")
                    isCanadaActiveFireRequestFinished = true
                    checkDataRetrieval(context)
                }
            })
            canadaActiveFiresRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(canadaActiveFiresRequest)
        } else {
            isCanadaActiveFireRequestFinished = true
        }

        // CalFire
        if (Preferences.shouldShowCalFireIncidents(context)) {
            isCalFireDataRequestFinished = false
            // CalFire incidents are stored through Preferences before the flag is set.
            val calFireRequest: CalFireInfoRequest = CalFireInfoRequest(context, object: CalFireInfoRequest.CalFireInfoListener {
                override fun onDownloadSucceeded(info: CalFireInfoRequest.CalFireInfo) {
                    Preferences.setCalFireIncidentInfo(context, info)
                    isCalFireDataRequestFinished = true
                    checkDataRetrieval(context)
                }

                override fun onDownloadFailed() {
                    Log.e(TAG, "Cal Fire data download failed")
                    isCalFireDataRequestFinished = true
                    checkDataRetrieval(context)
                }
            })
            calFireRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(calFireRequest)
        } else {
            isCalFireDataRequestFinished = true
        }

        // Smoke
        if (Preferences.shouldShowSmokeInfoLayer(context)) {
            isSmokeDataRequestFinished = false
            // Unlike the inline callbacks, completion here goes through
            // SmokeInfoRetrievalListener. isSmokeDataRequestFinished is not set anywhere in this
            // method for an enabled smoke layer.
            val smokeInfoRequest: SmokeInfoRequest = SmokeInfoRequest(context,
                    SmokeInfoRetrievalListener(context))
            smokeInfoRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(smokeInfoRequest)
        } else {
            isSmokeDataRequestFinished = true
        }

        // Red Flag Warnings
        if (Preferences.shouldShowFireWeatherWatchAreas(context) || Preferences.shouldShowFireWeatherWarningAreas(context)) {
            isFireWeatherAreasRequestFinished = false
            val fireWeatherAreasRequest: FireWeatherAreasRequest = FireWeatherAreasRequest(context,
                    FireWeatherAreasRetrievalListener(context))
            fireWeatherAreasRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(fireWeatherAreasRequest)
        } else {
            isFireWeatherAreasRequestFinished = true
        }

        // Fire Weather Outlooks
        if (Preferences.shouldShowFireWeatherOutlookAreas(context)) {
            isFireWeatherOutlookRequestFinished = false
            // As with smoke, this flag is left false here and depends on
            // FireWeatherOutlookRetrievalListener for completion.
            val fireWeatherOutlookRequest: FireWeatherOutlookRequest = FireWeatherOutlookRequest(context,
                    FireWeatherOutlookRetrievalListener(context))
            fireWeatherOutlookRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(fireWeatherOutlookRequest)
        } else {
            isFireWeatherOutlookRequestFinished = true
        }

        // Dry Thunderstorms
        if (Preferences.shouldShowDryThunderstormAreas(context)) {
            isDryThunderstormRequestFinished = false
            val dryThunderstormRequest = DryThunderstormRequest(context, object : DryThunderstormRequest.DryThunderstormListener {
                override fun onDryThunderstormDownloadSucceeded(dryThunderstormList: DryThunderstormRequest.DryThunderstormInfo) {
                    // The flag is set before the data is stored. That order is harmless because
                    // checkDataRetrieval runs only after both steps.
                    isDryThunderstormRequestFinished = true
                    Preferences.setDryThunderstormInfo(context, dryThunderstormList)
                    checkDataRetrieval(context)
                }

                override fun onDryThunderstormDownloadFailed() {
                    isDryThunderstormRequestFinished = true
                    Log.e(TAG, "DryThunderstorm data download failed")
                    checkDataRetrieval(context)
                }
            })
            dryThunderstormRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(dryThunderstormRequest)
        } else {
            isDryThunderstormRequestFinished = true
        }

        // Wildfire Cameras
        if (Preferences.shouldShowFireCameras(context)) {
            isCameraRequestFinished = false
            // The camera callbacks also set the flag before storing or logging, then check for
            // completion.
            val fireCameraRequest: FireCameraRequest = FireCameraRequest(context, object: FireCameraRequest.FireCameraListener {
                override fun onFireCameraDownloadSucceeded(cameras: FireCameraRequest.Cameras) {
                    isCameraRequestFinished = true
                    Preferences.setCameraInfo(context, cameras)
                    checkDataRetrieval(context)
                }
                override fun onFireCameraDownloadFailed() {
                    isCameraRequestFinished = true
                    Log.e(TAG, "Camera data download failed")
                    checkDataRetrieval(context)
                }
            })
            fireCameraRequest.retryPolicy = alternateRetryPolicy
            requestQueue.add(fireCameraRequest)
        } else {
            isCameraRequestFinished = true
        }
    }

    /**
     * Returns without effect while any flag is false. For example, with the MODIS and GOES layers
     * off, those two flags are true from the start, and the listener fires on the callback of
     * whichever enabled request finishes last.
     */
    internal fun checkDataRetrieval(context: Context) {
        if (isModisFinished &&
                isNoaaFinished &&
                isGoesFinished &&
                isViirsFinished &&
                isFireDataRequestFinished &&
                isInciwebDataRequestFinished &&
                isWildlandRequestFinished &&
                isCalFireDataRequestFinished &&
                isSmokeDataRequestFinished &&
                isFireWeatherAreasRequestFinished &&
                isCameraRequestFinished &&
                isCrowdsourcedInfoRequestFinished &&
                isFireWeatherOutlookRequestFinished &&
                isCanadaActiveFireRequestFinished &&
                isDryThunderstormRequestFinished) {
            // Clears the in-progress state before notifying, so a listener that reads Timestamps
            // sees the update as finished.
            Timestamps.setUpdateInProgress(false)
            mListenerDelegate.onFinished()
        }
    }

    /**
     * Serves both as the outside listener for a whole run and as the per-source callback given to
     * the MODIS, NOAA and GOES OkHttp requests.
     */
    interface DataRetrievalListener {
        fun onFinished()
    }
}
