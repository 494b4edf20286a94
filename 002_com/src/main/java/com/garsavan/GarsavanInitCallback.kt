package com.garsavan

/** Handed to the SDK's initialize by the host; no caller asks anything of it, so it has no members. */
interface GarsavanInitCallback
