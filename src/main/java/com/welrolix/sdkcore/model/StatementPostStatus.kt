/*
 * Mutable status code and timestamp of a post, pending and current time by default.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

data class StatementPostStatus @JvmOverloads constructor(var status: Int = StatusPending, var timestamp: Long = SystemUtil.syncedCurrentTimeMillis())
