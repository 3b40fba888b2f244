/*
 * Scopes that a statement can belong to.
 */
package com.welrolix.sdkcore.model

enum class StatementScope {
    NanoBotScope,
    BoldScope,
    HandoverScope,
    UnknownScope;

    companion object {
        /**
         * Matches the exact, case-sensitive enum name. Any other string, including "UnknownScope",
         * returns fallbackScope, so find("boldscope", X) gives X.
         */
        fun find(name: String, fallbackScope: StatementScope): StatementScope {
            return when {
                name == NanoBotScope.name -> NanoBotScope
                name == HandoverScope.name -> HandoverScope
                name == BoldScope.name -> BoldScope
                else -> fallbackScope
            }
        }
    }
}
