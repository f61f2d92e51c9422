package com.norsavia.viewmodel

import com.google.gson.reflect.TypeToken

/** GSON TypeToken for parsing plannedTasks as list of maps. */
object PlannedTasksType : TypeToken<List<MutableMap<String, Any>>>()
