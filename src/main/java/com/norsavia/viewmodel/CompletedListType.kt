package com.norsavia.viewmodel

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

// Stable TypeToken classes for GSON deserialization
object CompletedListType : TypeToken<List<JsonElement>>()
