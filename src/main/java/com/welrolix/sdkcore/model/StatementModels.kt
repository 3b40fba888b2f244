/*
 * Status codes for posting statements, plus helpers. setScope sets the scope and returns the same
 * statement for chaining. isLive is true only for HandoverScope and BoldScope.
 */
@file:JvmName("StatementModels")

package com.welrolix.sdkcore.model

const val StatusPending = -1
const val StatusBroken = -2
const val StatusNone = 99
const val StatusSame = 0
const val StatusOk = 1
const val StatusSent = 2

fun <T : ChatStatement> T.setScope(scope: StatementScope) = this.apply { this.scope = scope }

fun StatementScope.isLive() = this == StatementScope.HandoverScope || this == StatementScope.BoldScope
