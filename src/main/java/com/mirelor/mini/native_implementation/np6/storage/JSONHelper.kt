/*
 * Provides one shared Gson instance that writes Date as its epoch-millisecond number and reads it
 * back from a JSON number. It also writes NaN and infinite floats instead of rejecting them.
 */
package com.mirelor.mini.native_implementation.np6.storage

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import java.util.Date

/**
 * A reference to the Gson serialization/deserialization library.
 */
object JSONHelper {
    val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asJsonPrimitive.asLong) })
            .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ -> JsonPrimitive(date.time) })
            .serializeSpecialFloatingPointValues()
            .create()
}
