package com.norsavia.ui

import com.google.gson.reflect.TypeToken

/** Тип для Gson при разборе списка задач. */
class InspectionPlannedTasksToken : TypeToken<List<PlannedTask>>()
