/*
 * Checks how NPPlayerGameEvent.listFromJson and NPPlayerGameEventProperties.fromJson read JSON.
 * Only flat scalar properties are kept: whole numbers as Long, other numbers as Double, and
 * booleans and strings as given. Null, empty, broken or non-array input gives an empty result.
 * Elements that are not objects with a non-empty string eventName are dropped.
 */
package kr.co.callalin.npaccount.games.stats

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerGameEventTest {
    @Test
    fun eventsAndTheirFlatPropertiesAreReadFromJson() {
        val events = NPPlayerGameEvent.listFromJson(
            """[{"eventName":"levelUp","eventProperties":{"level":3,"ratio":0.5,"big":1e3,"boss":true,"flag":"true",
               "nested":{"a":1},"list":[1],"nil":null}},{"eventName":"login"}]"""
        )

        assertEquals(listOf("levelUp", "login"), events.map { it.eventName })
        val properties = events[0].eventProperties!!
        // nested, list and nil are left out: object, array and null values are not kept.
        assertEquals(setOf("level", "ratio", "big", "boss", "flag"), properties.keySet())
        assertEquals(3L, properties.get("level"))
        assertEquals(0.5, properties.get("ratio"))
        // 1e3 is read as a Double, 1000.0, not as a Long.
        assertEquals(1000.0, properties.get("big"))
        assertEquals(true, properties.get("boss"))
        assertEquals("true", properties.get("flag"))
        assertNull(events[1].eventProperties)
    }

    @Test
    fun emptyBrokenOrMisshapenJsonGivesNothingAndBadElementsAreDropped() {
        listOf(null, "", "[{", """{"eventName":"a"}""").forEach {
            assertEquals(emptyList<NPPlayerGameEvent>(), NPPlayerGameEvent.listFromJson(it))
        }
        // 5 is not an object, "" is an empty name, and an object is not a string name, so those
        // three are dropped. An event whose eventProperties is an array is still kept, equal to
        // one made from its name alone.
        assertEquals(
            listOf(NPPlayerGameEvent("ok")),
            NPPlayerGameEvent.listFromJson(
                """[5, {"eventName":""}, {"eventName":{"x":1}}, {"eventName":"ok","eventProperties":[1]}]"""
            )
        )
        // A non-object, such as the array [1], gives empty properties, the same as null or broken
        // text.
        listOf(null, "", "{not json", "[1]").forEach {
            assertTrue(NPPlayerGameEventProperties.fromJson(it).isEmpty)
        }
    }
}
