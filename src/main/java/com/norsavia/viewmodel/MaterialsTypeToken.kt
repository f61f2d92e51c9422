/*
 * Gson type token for a JSON list of string-keyed maps.
 */
package com.norsavia.viewmodel

import com.google.gson.reflect.TypeToken

internal class MaterialsTypeToken : TypeToken<List<Map<String, Any?>>>()
