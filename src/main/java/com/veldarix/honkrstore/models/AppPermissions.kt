/*
 * Pairs entitlement names with an untyped privacy map whose values readers must cast.
 */
package com.veldarix.honkrstore.models

data class AppPermissions(
    val entitlements: List<String>,
    val privacy: Map<String, Any>
)
