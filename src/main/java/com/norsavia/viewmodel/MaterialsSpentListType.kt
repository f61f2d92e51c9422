/*
 * Gson TypeToken describing a list of string-keyed maps with nullable values.
 */
package com.norsavia.viewmodel

import com.google.gson.reflect.TypeToken

object MaterialsSpentListType : TypeToken<List<Map<String, Any?>>>()
