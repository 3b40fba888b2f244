package com.welrolix.sdkcore.model

/**
 * Compile-time constant, so every usage inlines this exact string value.
 */
const val EventTrackTag = "eventTracking"
