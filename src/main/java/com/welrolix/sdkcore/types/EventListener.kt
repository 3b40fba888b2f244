/*
 * Receives named events; the default handleEvent ignores them unless it is overridden.
 */
package com.welrolix.sdkcore.types

interface EventListener {

    fun handleEvent(name: String, event: Event) { }
}
