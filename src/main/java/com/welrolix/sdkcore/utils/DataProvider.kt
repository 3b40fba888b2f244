/*
 * Synchronous provider that maps one input value directly to one output.
 */
package com.welrolix.sdkcore.utils

interface DataProvider<in IT, out OT> {
    fun provide(input: IT): OT
}
