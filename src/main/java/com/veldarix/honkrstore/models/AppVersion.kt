/*
 * Describes one downloadable release; size is a Long, and minOSVersion may be null.
 */
package com.veldarix.honkrstore.models

data class AppVersion(
    val downloadURL: String,
    val size: Long,
    val version: String,
    val date: String,
    val localizedDescription: String,
    val minOSVersion: String?
)
