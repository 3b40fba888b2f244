package com.welrolix.sdkcore.model

/**
 * StatusOk is the only positive code; pending and broken are negative.
 */
const val StatusOk = 1      // Successful
const val StatusPending = -1 // Pending response
const val StatusBroken = -2  // Broken request
const val StatusNone = 99    // No request
const val StatusSame = 0
