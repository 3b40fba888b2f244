/*
 * Source-retained marker annotation with no members, absent from compiled output.
 */
package com.welrolix.sdkcore.model

@Retention(AnnotationRetention.SOURCE)
annotation class StatementStatus
