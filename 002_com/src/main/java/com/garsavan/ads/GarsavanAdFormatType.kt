package com.garsavan.ads

/** The ad formats; the `when`s over it list exactly these four. */
enum class GarsavanAdFormatType { INTER, REWARD, BANNER, MREC }
