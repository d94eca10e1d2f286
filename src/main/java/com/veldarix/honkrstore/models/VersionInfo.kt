/*
 * Describes one downloadable release; description and minimum OS version may be null.
 */
package com.veldarix.honkrstore.models

data class VersionInfo(
    val downloadURL: String,
    val size: Long,
    val version: String,
    val date: String,
    val localizedDescription: String?,
    val minOSVersion: String?
)
