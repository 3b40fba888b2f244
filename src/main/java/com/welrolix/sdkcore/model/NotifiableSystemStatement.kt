/*
 * Extends SystemStatement with a mutable list of notification strings and passes text, scope and
 * timestamp through. Scope defaults to UnknownScope and timestamp to the synced current time, and
 * @JvmOverloads lets Java callers omit either trailing argument.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

open class NotifiableSystemStatement @JvmOverloads constructor(var notifications: ArrayList<String>,
                                                               text: String, scope: StatementScope = StatementScope.UnknownScope,
                                                               timestamp: Long = SystemUtil.syncedCurrentTimeMillis()) : SystemStatement(text, scope, timestamp) {
}
