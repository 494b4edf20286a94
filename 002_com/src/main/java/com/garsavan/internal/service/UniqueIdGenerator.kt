package com.garsavan.internal.service

import java.util.UUID

/** Makes the ids of events, requests and loads. */
internal class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
