/*
 * Immutable app summary whose versions are VersionInfo values; tintColor and category may be null,
 * so callers must handle their absence.
 */
package com.veldarix.honkrstore.models

data class AppInfo(
    val name: String,
    val bundleIdentifier: String,
    val developerName: String,
    val subtitle: String,
    val localizedDescription: String,
    val iconURL: String,
    val tintColor: String?,
    val category: String?,
    val screenshots: List<String>,
    val versions: List<VersionInfo>
)
