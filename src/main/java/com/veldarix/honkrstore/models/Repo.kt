/*
 * Describes a repository: display text, links and tint as strings, its apps and news, and featured
 * apps held as strings.
 */
package com.veldarix.honkrstore.models

data class Repo(
    val name: String,
    val subtitle: String,
    val description: String,
    val iconURL: String,
    val website: String,
    val patreonURL: String,
    val tintColor: String,
    val featuredApps: List<String>,
    val apps: List<App>,
    val news: List<NewsItem>
)
