/*
 * Holds one app listing as an immutable value with its metadata, screenshot links, versions and
 * permissions.
 */
package com.veldarix.honkrstore.models

/**
 * Unlike AppInfo, tintColor and category cannot be null here.
 */
data class App(
    val name: String,
    val bundleIdentifier: String,
    val developerName: String,
    val subtitle: String,
    val localizedDescription: String,
    val iconURL: String,
    val tintColor: String,
    val category: String,
    val screenshots: List<String>,
    val versions: List<AppVersion>,
    val appPermissions: AppPermissions,
    val patreon: Map<String, Any>
)
