/*
 * Binds data to an optional view through update; clear does nothing by default.
 */
package com.welrolix.sdkcore.types

import android.view.View

interface ViewHolder {

    val view: View?

    fun update(data: Any?):Any?

    fun clear() { }
}
