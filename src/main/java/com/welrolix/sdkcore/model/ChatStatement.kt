/*
 * Base for chat statements that carry a scope as well as text and a timestamp. The secondary
 * constructor takes text and scope and stamps the synced current time.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

abstract class ChatStatement @JvmOverloads constructor(
    text: String = "",
    timestamp: Long = SystemUtil.syncedCurrentTimeMillis(),
    sScope: StatementScope? = StatementScope.UnknownScope
) : Statement(text, timestamp) {

    /**
     * Marked transient, so JVM serialization and Gson skip the scope by default.
     */
    @Transient
    var scope: StatementScope? = sScope

    constructor(text: String, sScope: StatementScope?) : this(text, SystemUtil.syncedCurrentTimeMillis(), sScope)

}
