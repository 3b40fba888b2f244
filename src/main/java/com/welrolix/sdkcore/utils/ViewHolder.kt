package com.welrolix.sdkcore.utils

import android.content.Context
import android.view.View

interface ViewHolder {

    val view:View?

    /**
     * This is null whenever view is null.
     */
    val viewContext get() = view?.context

    fun update(data:Any?): Any?

    fun clear() {
        // have a blank, until clear implementation is required
    }
}
