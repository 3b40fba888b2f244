/*
 * Holds one internal action-name string constant for this module.
 */
@file:JvmName("TextTagHandlerKt")

package com.welrolix.sdkcore.utils

internal const val ImageLoadedAction = "welrolix.action.ImageLoaded"
