package com.norsavia.viewmodel

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

/** GSON TypeToken for parsing observation JSON as a map. */
object ObsJsonMapType : TypeToken<Map<String, JsonElement>>()
