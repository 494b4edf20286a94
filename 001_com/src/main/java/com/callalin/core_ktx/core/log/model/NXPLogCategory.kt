/*
 * The area a log record belongs to. Loggers write a category by its name.
 */
package com.callalin.core_ktx.core.log.model

interface NXPLogCategory

enum class DefaultCategory : NXPLogCategory {
    NONE,
    COMMON,
}

enum class Promotion : NXPLogCategory {
    EventBuilder,
}

enum class Social : NXPLogCategory {
    GAME_CENTER,
}
