package com.garsavan

/** Handed to the SDK's initialize by the host; the initializer decides what it reports through it. */
interface GarsavanInitCallback
