/*
 * Turns a JSON array of player game events into NPPlayerGameEvent objects, each pairing a name
 * with an optional Bundle of properties. listFromJson never throws on bad input. A parse failure
 * or a non-array root is logged and gives an empty list, and unusable elements are logged and
 * dropped. For each valid element, the properties object is serialized back to a string and passed
 * to NPPlayerGameEventProperties.fromJson.
 */
package kr.co.callalin.npaccount.games.stats

import android.os.Bundle
import com.google.gson.JsonElement
import com.callalin.core_ktx.core.log.ToyLog
import com.callalin.core_ktx.core.log.model.DefaultCategory
import com.callalin.core_ktx.core.log.model.Social
import com.callalin.core_ktx.core.utils.NXPJsonUtil
import com.callalin.platform.ui.support.stats.NUIPlayerGameEvent

data class NPPlayerGameEvent(
    override val eventName: String,
    override val eventProperties: Bundle? = null
) : NUIPlayerGameEvent {
    companion object {
        private const val KEY_EVENT_NAME = "eventName"
        private const val KEY_EVENT_PROPERTIES = "eventProperties"

        @JvmStatic
        fun listFromJson(eventsJson: String?): List<NPPlayerGameEvent> {
            if (eventsJson.isNullOrEmpty()) {
                return emptyList()
            }

            // The return inside onFailure exits listFromJson itself, because onFailure is inline,
            // so an input that fails to parse gives an empty list.
            val jsonElement = runCatching {
                NXPJsonUtil.fromObject(eventsJson, JsonElement::class.java)
            }.onFailure {
                ToyLog.e(
                    category = DefaultCategory.COMMON,
                    message = "Fail to parse player game events. eventsJson:$eventsJson"
                )
                return emptyList()
            }.getOrNull()

            // A valid root that is not an array, such as a single object, is rejected as a whole
            // rather than treated as one event.
            if (jsonElement == null || !jsonElement.isJsonArray) {
                ToyLog.e(
                    category = Social.GAME_CENTER,
                    message = "Invalid player game events. eventsJson:$eventsJson"
                )
                return emptyList()
            }

            // mapNotNull drops skipped elements and keeps the others in order. For example,
            // [{"eventName":"a"}, 5, {"eventName":""}] yields only the event named a, with null
            // properties.
            return jsonElement.asJsonArray.mapNotNull { element ->
                if (element == null || !element.isJsonObject) {
                    ToyLog.e(
                        category = Social.GAME_CENTER,
                        message = "Unsupported player game event. element:$element"
                    )
                    null
                } else {
                    val jsonObject = element.asJsonObject
                    // A missing, non-primitive or empty name all collapse to an empty string,
                    // which drops the element.
                    val eventName = jsonObject.get(KEY_EVENT_NAME)
                        ?.takeIf { it.isJsonPrimitive }
                        ?.asString
                        .orEmpty()

                    if (eventName.isEmpty()) {
                        ToyLog.e(
                            category = Social.GAME_CENTER,
                            message = "Player game event name is empty. element:$element"
                        )
                        null
                    } else {
                        // Properties that are missing or are not an object leave eventProperties
                        // null rather than an empty Bundle.
                        val eventProperties = jsonObject.get(KEY_EVENT_PROPERTIES)
                            ?.takeIf { it.isJsonObject }
                            ?.let { eventPropertiesElement ->
                                NPPlayerGameEventProperties.fromJson(eventPropertiesElement.toString())
                            }

                        NPPlayerGameEvent(
                            eventName = eventName,
                            eventProperties = eventProperties
                        )
                    }
                }
            }
        }
    }
}
