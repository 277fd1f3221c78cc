/*
 * Captures the generic type Array<Map<String, String>> as a Gson TypeToken.
 */
package com.talnetor.ketpet.view

import com.google.gson.reflect.TypeToken

class MapArrayTypeToken : TypeToken<Array<Map<String, String>>>()
