/*
 * Holds one news entry's title, body and date, all as plain strings.
 */
package com.veldarix.honkrstore.models

data class NewsItem(
    val title: String,
    val body: String,
    val date: String
)
