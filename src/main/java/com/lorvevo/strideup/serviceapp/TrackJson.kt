/*
 * Writes track points to a JSON array of objects and reads them back, using the same five keys
 * both ways so toJson output parses with parseTrack.
 */
package com.lorvevo.strideup.serviceapp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An empty list yields "[]"; a NaN or infinite coordinate or accuracy makes JSONObject.put throw
 * JSONException.
 */
fun List<TrackPoint>.toJson(): String {
    val array = JSONArray()
    forEach { point ->
        array.put(
            JSONObject()
                .put("lat", point.lat)
                .put("lng", point.lng)
                .put("t", point.t)
                .put("accuracy", point.accuracy)
                .put("segment", point.segment),
        )
    }
    return array.toString()
}

@Throws(JSONException::class)
fun parseTrack(json: String): List<TrackPoint> {
    // Malformed text throws JSONException here, and an element that is not an object throws at
    // getJSONObject.
    val array = JSONArray(json)
    return (0 until array.length()).map {
        val item = array.getJSONObject(it)
        // lat, lng, t and accuracy are required and throw if absent; a missing segment reads as 0,
        // so points written without one all land in segment 0.
        TrackPoint(
            lat = item.getDouble("lat"),
            lng = item.getDouble("lng"),
            t = item.getLong("t"),
            accuracy = item.getDouble("accuracy"),
            segment = item.optInt("segment", 0),
        )
    }
}
