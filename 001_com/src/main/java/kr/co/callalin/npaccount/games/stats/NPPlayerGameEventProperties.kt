/*
 * Converts a JSON object of event properties into an Android Bundle that holds only flat values.
 * It always returns a Bundle: null, empty, unparsable or non-object input gives an empty one. Each
 * top-level entry whose value is an array, an object or JSON null is logged and skipped, while the
 * remaining entries are still added.
 */
package kr.co.callalin.npaccount.games.stats

import android.os.Bundle
import com.google.gson.JsonElement
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.log.model.Social
import com.callalin.core_ktx.core.utils.NXPJsonUtil

object NPPlayerGameEventProperties {
    @JvmStatic
    fun fromJson(eventProperties: String?): Bundle {
        val bundle = Bundle()
        if (eventProperties.isNullOrEmpty()) {
            return bundle
        }

        val jsonElement = runCatching {
            NXPJsonUtil.fromObject(eventProperties, JsonElement::class.java)
        }.onFailure {
            ToyLog.e(
                category = DefaultCategory.COMMON,
                message = "Fail to parse player game event properties. eventProperties:${eventProperties}"
            )
            return bundle
        }.getOrNull()

        if (jsonElement == null || !jsonElement.isJsonObject) {
            ToyLog.e(
                category = Social.GAME_CENTER,
                message = "Invalid player game event properties. eventProperties:${eventProperties}"
            )
            return bundle
        }

        jsonElement.asJsonObject.entrySet().forEach { entry ->
            val key = entry.key
            val value = entry.value

            // Nested values are not flattened. return@forEach moves on to the next entry, so a
            // single bad property does not discard the others.
            if (value == null || !value.isJsonPrimitive) {
                ToyLog.e(
                    category = Social.GAME_CENTER,
                    message = "Unsupported player game event property. key:${key}, value:${value}"
                )
                return@forEach
            }

            val primitive = value.asJsonPrimitive
            // Only JSON booleans go to putBoolean. A quoted "true" is a string primitive and is
            // stored as a String.
            when {
                primitive.isBoolean -> bundle.putBoolean(key, primitive.asBoolean)
                // The number's text decides its type. 3 is stored as Long 3, while 3.0 and 1e3 are
                // stored as the Doubles 3.0 and 1000.0.
                primitive.isNumber -> primitive.asString.let { numberString ->
                    if (
                        numberString.contains('.') ||
                        numberString.contains('e') ||
                        numberString.contains('E')
                    ) {
                        bundle.putDouble(key, primitive.asDouble)
                    } else {
                        bundle.putLong(key, primitive.asLong)
                    }
                }
                else -> bundle.putString(key, primitive.asString)
            }
        }

        return bundle
    }
}
