/*
 * Basic chat item of text and timestamp, defaulting to empty text and the synced current time.
 */
package com.welrolix.sdkcore.model

import com.welrolix.sdkcore.utils.SystemUtil

open class Statement(open var text: String = "", var timestamp: Long = SystemUtil.syncedCurrentTimeMillis())
