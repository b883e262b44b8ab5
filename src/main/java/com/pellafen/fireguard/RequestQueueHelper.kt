/*
 * Keeps one Volley request queue and one OkHttp client for the whole process, so every caller
 * shares them and a single cancelAll can stop work on both. Each getter builds its instance on
 * first use and caches it in a private field.
 */
package com.pellafen.fireguard

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object RequestQueueHelper {
    private var mRequestQueue: RequestQueue? = null
    private var mOkHttpClient: OkHttpClient? = null

    /**
     * Only the first call's context builds the queue; later calls return the cached queue whatever
     * context they pass.
     */
    fun getRequestQueue(context: Context): RequestQueue =
        mRequestQueue ?: Volley.newRequestQueue(context).also { mRequestQueue = it }

    fun getOkHttpClient(): OkHttpClient = mOkHttpClient ?: OkHttpClient.Builder()
        .callTimeout(DataRetriever.DEFAULT_REQUEST_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build().also { mOkHttpClient = it }

    /**
     * The always-true filter cancels every Volley request, then each call the OkHttp dispatcher is
     * running is cancelled; either instance is created first if it doesn't exist yet.
     */
    fun cancelAll(context: Context) {
        getRequestQueue(context).cancelAll { true }
        for (call in getOkHttpClient().dispatcher.runningCalls()) {
            call.cancel()
        }
    }

    val defaultHeaders: Map<String, String>
        get() = hashMapOf(
            "User-Agent" to "Mozilla/5.0 (Linux; Android) FireguardWildfireTracker/9.12.3"
        )
}
