/*
 * Reads a JSON object into a LinkedHashMap that keeps the keys' order and null values: nested
 * objects become maps, arrays lists, numbers Double (as NXDConvertUtil's convertTo* expect).
 */
package com.callalin.datasdk.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class NXDMapDeserializer : JsonDeserializer<MutableMap<String, Any?>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MutableMap<String, Any?> =
        json.asJsonObject.entrySet().associateTo(LinkedHashMap()) { (key, value) -> key to read(value) }

    private fun read(json: JsonElement): Any? = when {
        json.isJsonObject -> json.asJsonObject.entrySet().associateTo(LinkedHashMap<String, Any?>()) { (key, value) -> key to read(value) }
        json.isJsonArray -> json.asJsonArray.map(::read)
        json.isJsonNull -> null
        json.asJsonPrimitive.isNumber -> json.asDouble
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        else -> json.asString
    }
}
