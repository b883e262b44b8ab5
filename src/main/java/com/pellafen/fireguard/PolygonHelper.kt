package com.pellafen.fireguard

internal object PolygonHelper {
    // (The polygon's first and last points do not need to be equal.)
    fun isCounterclockwise(ring: List<DoubleArray>): Boolean {
        var sum = 0.0
        ring.forEachIndexed { i, point ->
            val nextPoint = if (i == ring.size - 1) ring[0] else ring[i + 1]
            // Shoelace-style edge sum; the last point wraps to the first, so an unclosed ring
            // still gets its closing edge.
            sum += (nextPoint[0] - point[0]) * (nextPoint[1] + point[1])
        }
        // A zero sum (empty or degenerate ring) counts as clockwise.
        return sum < 0
    }
}
