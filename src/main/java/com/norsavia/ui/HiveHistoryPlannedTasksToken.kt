package com.norsavia.ui

import com.google.gson.reflect.TypeToken

/** Тип для Gson при разборе списка задач. */
class HiveHistoryPlannedTasksToken : TypeToken<List<PlannedTask>>()
