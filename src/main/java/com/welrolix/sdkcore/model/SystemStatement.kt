/*
 * Chat statement whose text, scope and timestamp all have defaults; each construction logs its
 * runtime subclass name and timestamp at debug level.
 */
package com.welrolix.sdkcore.model

import android.util.Log

import com.welrolix.sdkcore.utils.SystemUtil

open class SystemStatement @JvmOverloads constructor(text: String = "", sScope: StatementScope = StatementScope.UnknownScope,
                                                timestamp:Long =  SystemUtil.syncedCurrentTimeMillis())
    : ChatStatement(text, timestamp, sScope) {

    init {
        Log.d("removableSystem", "init: type = ${javaClass.simpleName}, timestamp = $timestamp")
    }
}
