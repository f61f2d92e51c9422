/*
 * Gson type token for a list of planned task maps.
 */
package com.norsavia.viewmodel

import com.google.gson.reflect.TypeToken

internal class PlannedTasksTypeToken : TypeToken<List<Map<String, Any?>>>()
