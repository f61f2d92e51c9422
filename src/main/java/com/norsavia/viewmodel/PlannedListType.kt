/*
 * Gson TypeToken for a list of maps from string keys to nullable values.
 */
package com.norsavia.viewmodel

import com.google.gson.reflect.TypeToken

object PlannedListType : TypeToken<List<Map<String, Any?>>>()
