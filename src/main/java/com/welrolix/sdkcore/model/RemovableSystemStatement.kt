/*
 * A system statement that also carries a list of removal notification strings; the defaults are
 * unknown scope and the synced current time.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

class RemovableSystemStatement @JvmOverloads constructor(
    val removalNotifications: ArrayList<String>,
    text: String,
    sScope: StatementScope = StatementScope.UnknownScope,
    timestamp: Long = SystemUtil.syncedCurrentTimeMillis()
) : SystemStatement(text, sScope, timestamp)
