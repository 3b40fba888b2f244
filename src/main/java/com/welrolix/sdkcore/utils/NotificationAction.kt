/*
 * Pairs a callback on a Notification and DispatchContinuation with a one-time flag.
 */
package com.welrolix.sdkcore.utils

class NotificationAction(val action: (Notification, DispatchContinuation)->Unit, val oneTimeAction : Boolean)
