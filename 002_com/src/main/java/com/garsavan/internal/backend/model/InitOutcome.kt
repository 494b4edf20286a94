package com.garsavan.internal.backend.model

/** Where the config of this session came from: the backend, the cache, or neither (forced holdout). */
enum class InitOutcome { FRESH, CACHE, FORCE_HOLDOUT }
