package com.pellafen.fireguard

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * This class stores objects of class AreaOfInterest in shared preferences.
 * It handles data lookup and retrieval.
 */
object MonitoredAreas {
  /**
   * Area IDs and storage keys run from 1 to this value inclusive, so at most ten areas can be
   * stored at once.
   */
  private const val MAX_NUM_MONITORED_AREAS : Int = 10

  /** Add a new AreaOfInterest object to storage. */
  fun add(context: Context, areaOfInterest: AreaOfInterest) {
    // An ID of -2 means the area has not been given a storage slot yet
    if (areaOfInterest.id == -2) {
      // Override the default ID in the object and add it to MonitoredAreas.
      areaOfInterest.id = getNextAvailableId(context)
    }
    val json = Gson().toJson(areaOfInterest)
    // Saving under an existing ID overwrites that slot, so re-adding an area with a real ID
    // updates it in place.
    getPrefs(context).edit().putString(getKeyName(areaOfInterest.id), json)
        .apply()
  }

  /** Find the next available ID to attach to an AreaOfInterest object.
      IDs are the integers 1..MAX_NUM_MONITORED_AREAS. */
  private fun getNextAvailableId(context: Context): Int {
    for (i in 1..MAX_NUM_MONITORED_AREAS) {
      if (get(context, i) == null) {
        return i
      }
    }
    // Reached only when all ten slots hold an area; add() passes this exception on to its caller.
    throw IllegalStateException("Storage is full")
  }

  fun delete(context: Context, id: Int) {
    // An empty string marks a free slot, the same value get() reads back as null.
    getPrefs(context).edit().putString(getKeyName(id), "").apply()
    NotificationLimiter.removeNotificationRecordsForArea(context, id)
  }

  fun getName(context: Context, id: Int): String? {
    return get(context, id)?.name
  }

  fun get(context: Context, id: Int): AreaOfInterest? {
    val json = getPrefs(context).getString(getKeyName(id), "")
    // An empty string means the key is missing or was deleted, so the slot counts as free.
    return if (json != "")
      Gson().fromJson(json, AreaOfInterest::class.java)
    else
      null
  }

  /** Return the saved polygons as a JSON "rings" string.
   *
   * Each coordinate is written with longitude first, followed by latitude. (X and Y)
   */
  fun getAllAsJson(context: Context): String {
    val list = getAll(context)
    // Build a polygon string
    var polygonJsonString = "{\"rings\":["
    // Each area becomes one ring of [longitude,latitude] pairs; with no areas the result is
    // {"rings":[]}.
    for (areaIndex in list.indices) {
      polygonJsonString += "["
      for (i in list[areaIndex].polygonPoints.indices) {
        polygonJsonString += "[" + list[areaIndex].polygonPoints[i].longitude
        polygonJsonString += "," + list[areaIndex].polygonPoints[i].latitude + "]"

        if (i < list[areaIndex].polygonPoints.size - 1) {
          polygonJsonString += ","
        }
      }
      polygonJsonString += "]"

      if (areaIndex < list.size - 1) {
        polygonJsonString += ","
      }
    }
    polygonJsonString += "]"
    polygonJsonString += "}"

    return polygonJsonString
  }

  /** Lookup and return all complete AreaOfInterest objects. */
  fun getAll(context: Context): List<AreaOfInterest> {
    val areas = ArrayList<AreaOfInterest>()
    for (i in 1..MAX_NUM_MONITORED_AREAS) {
      val areaOfInterest = get(context, i)
      if (areaOfInterest != null) {
        areas.add(areaOfInterest)
      }
    }

    // Output the array list sorted by names
    return areas.sortedBy { it.name }
  }

  fun isFull(context: Context): Boolean {
    // The list holds at most MAX_NUM_MONITORED_AREAS entries, so equality means every slot is
    // used.
    return getAll(context).size == MAX_NUM_MONITORED_AREAS
  }

  fun isAtLeastOneDefined(context: Context): Boolean {
    for (i in 1..MAX_NUM_MONITORED_AREAS) {
      if (get(context, i) != null) {
        return true
      }
    }
    return false
  }

  /** Returns the number of saved areas of interest plus one. */
  fun getIndexOfLastElement(context: Context): Int {
    // With three saved areas this returns 4; callers subtract 2 to get the last zero-based
    // position, 2.
    return getAll(context).size + 1
  }

  private fun getKeyName(index: Int): String {
    return "MonitoredAreas" + index.toString()
  }

  /** Get shared preferences object */
  private fun getPrefs(context: Context): SharedPreferences {
    return Preferences.getPrefs(context)
  }

}
